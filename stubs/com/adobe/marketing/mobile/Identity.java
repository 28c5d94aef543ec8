// Stand-in for Adobe's Identity extension (not served here): registering it is recorded by
// MobileCore.
package com.adobe.marketing.mobile;

public class Identity {
    public static void registerExtension() {
        MobileCore.registerExtension("Identity");
    }
}
