/*
 * Converts a Cast SDK device into the app's ChromeCastDevice model, rejecting a null device, a
 * null device id or a null friendly name.
 */
package app.cast;

import com.google.android.gms.cast.CastDevice;

import app.model.ChromeCastDevice;

import kotlin.jvm.internal.Intrinsics;

public final class CastDeviceKt {

  public static final ChromeCastDevice toChromeCastDevice(CastDevice $this$toConnectedChromeCastDeviceModel) {
    Intrinsics.checkNotNullParameter($this$toConnectedChromeCastDeviceModel, "$this$toConnectedChromeCastDeviceModel");
    
    String deviceId = $this$toConnectedChromeCastDeviceModel.getDeviceId();
    Intrinsics.checkNotNullExpressionValue(deviceId, "deviceId");
    String friendlyName = $this$toConnectedChromeCastDeviceModel.getFriendlyName();
    Intrinsics.checkNotNullExpressionValue(friendlyName, "friendlyName");
    // The third argument sets selected to true for every converted device, whatever its state on
    // the SDK side.
    return new ChromeCastDevice(deviceId, friendlyName, true);
  }

}
