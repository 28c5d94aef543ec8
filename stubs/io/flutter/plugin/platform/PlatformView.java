/* Stand-in for the Flutter embedding: an Android view that Dart places in its widget tree. */
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
