// Stand-in for Adobe Mobile Core's callback type (not served here).
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
