// Stand-in for Adobe Mobile Core's wrapper type (not served here).
package com.adobe.marketing.mobile;

public enum WrapperType {
    NONE,
    FLUTTER
}
