// Stand-in for Adobe's MobileServices extension (not served here): registering it is recorded by
// MobileCore.
package com.adobe.marketing.mobile;

public class MobileServices {
    public static void registerExtension() {
        MobileCore.registerExtension("MobileServices");
    }
}
