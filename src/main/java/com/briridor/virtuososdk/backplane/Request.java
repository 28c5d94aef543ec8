/*
 * Supplies the values for backplane request headers through a nested enum whose toString returns
 * each header's value. The protocol version and magic number are fixed strings, while the model
 * and Android release with SDK level come from android.os.Build.
 */
package com.briridor.virtuososdk.backplane;

import android.os.Build;

/**
 * Backplane request header names: Request.BackplaneHeader.RequestHeader.Defaults.
 */
public final class Request {
public static final class BackplaneHeader {
public static final class RequestHeader {
/**
 * The default and currently supported request header values.
 */
public enum Defaults
{
	
	PROTOCOL_VERSION,
	DEVICE_VERSION,
	DEVICE_MODEL,
	MAGIC_NUMBER;
	
@Override
public String toString() {
final String kProtocolValue = "0.5";
final String kMagicNbrValue = "70b3ee562e77dee7";
	    // Example for DEVICE_VERSION: release 13 at SDK level 33 yields "13 (33)". None of the
	    // four constants reaches the default branch.
	    switch (this) {
	        case PROTOCOL_VERSION:
	          return kProtocolValue;
	        case DEVICE_MODEL:
	          return Build.MODEL; //Build constants
	        case DEVICE_VERSION:
	          return Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
	        case MAGIC_NUMBER:
	          return kMagicNbrValue;
	        default:
	          return "Defaults";
	    }
	  }
}
}
}
}
