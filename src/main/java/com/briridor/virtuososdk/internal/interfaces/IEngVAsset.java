package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentValues;
import android.os.Parcel;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.client.IAssetPermission;

/** The engine's side of an asset: the state it keeps while queueing and downloading. */
public interface IEngVAsset extends IAsset, IEngVIdentifier {

    boolean isAvailable();

    void setPermission(IAssetPermission permission);

    void setPriority(int priority);

    int getState();

    String getLocalUrl();

    int getSize();

    int getRetryCount2();

    void setCurrentSize(double size);

    void setDownloadedBytes(long val);

    void setFastPlay(boolean fastPlay);

    void setContentLength(double val);

    void setExpectedSize(double val);

    void setSize(long val);

    void setRetryCount(int val);

    void setType(int val);

    void setQuality(int val);

    void setErrorThreshold(int val);

    void setPaused(boolean paused);

    void setStatus2(int status);

    void setAdSupport(int adSupport);

    void readFromParcel(Parcel in);

    ContentValues toContentValues();
}
