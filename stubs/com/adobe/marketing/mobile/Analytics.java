// Stand-in for Adobe's Analytics extension (not served here): registering it is recorded by
// MobileCore.
package com.adobe.marketing.mobile;

public class Analytics {
    public static void registerExtension() {
        MobileCore.registerExtension("Analytics");
    }
}
