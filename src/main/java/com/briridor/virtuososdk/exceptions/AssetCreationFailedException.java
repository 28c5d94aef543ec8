package com.briridor.virtuososdk.exceptions;

/** An asset, or part of one, that could not be written to the store. */
public class AssetCreationFailedException extends Exception {
    public final String assetKey;

    public AssetCreationFailedException(String message) {
        this(null, message);
    }

    public AssetCreationFailedException(String assetKey, String message) {
        super(assetKey == null ? message : message + " (" + assetKey + ")");
        this.assetKey = assetKey;
    }
}
