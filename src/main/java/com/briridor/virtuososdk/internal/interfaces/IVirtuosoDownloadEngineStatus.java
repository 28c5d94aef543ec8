package com.briridor.virtuososdk.internal.interfaces;

import android.os.Parcelable;

/** The download engine's state as the client sees it. */
public interface IVirtuosoDownloadEngineStatus extends Parcelable {
    int getState();
}
