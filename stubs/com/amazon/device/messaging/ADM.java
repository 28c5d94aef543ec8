// Stand-in for Amazon Device Messaging (a vendor jar, not served): this device takes ADM, and
// registration gives it an id, kept in its preferences.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final SharedPreferences prefs;

    public ADM(Context context) {
        this.prefs = context.getSharedPreferences("adm", Context.MODE_PRIVATE);
    }

    public boolean isSupported() {
        return true;
    }

    public String getRegistrationId() {
        return prefs.getString("registrationId", null);
    }

    public void startRegister() {
        prefs.edit().putString("registrationId", UUID.randomUUID().toString()).apply();
    }
}
