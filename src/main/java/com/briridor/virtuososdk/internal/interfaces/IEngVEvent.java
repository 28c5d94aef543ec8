package com.briridor.virtuososdk.internal.interfaces;

import android.content.Context;

import java.util.Map;

/** The engine's side of an event: filled in, then stored or delivered. */
public interface IEngVEvent extends IVirtuosoEvent {

    IEngVEvent setTag(String tag);

    IEngVEvent setPriority(int priority);

    void reset();

    void setEventId(String data);

    void setUrl(String url);

    void setTimestamp(long timestamp);

    void setHeaders(Map<String, String> headers);

    void setParameters(Map<String, String> params);

    boolean isDeliverable(Context context);

    void send();

    boolean deliver(Context context, String clientPackage);
}
