// Stand-in for Adobe's Lifecycle extension (not served here): registering it is recorded by
// MobileCore.
package com.adobe.marketing.mobile;

public class Lifecycle {
    public static void registerExtension() {
        MobileCore.registerExtension("Lifecycle");
    }
}
