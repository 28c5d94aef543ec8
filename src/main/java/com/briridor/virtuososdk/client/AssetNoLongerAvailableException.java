package com.briridor.virtuososdk.client;

/** The client's playlist provider no longer offers the asset that a playlist asked for. */
public class AssetNoLongerAvailableException extends Exception {
    public AssetNoLongerAvailableException(String message) {
        super(message);
    }
}
