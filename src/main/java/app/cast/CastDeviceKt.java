package app.cast;

import com.google.android.gms.cast.CastDevice;

import app.model.ChromeCastDevice;

import m.u.d.j_2;

public final class CastDeviceKt {

  public static final ChromeCastDevice toChromeCastDevice(CastDevice $this$toConnectedChromeCastDeviceModel) {
    j_2.f($this$toConnectedChromeCastDeviceModel, "$this$toConnectedChromeCastDeviceModel");
    
    String deviceId = $this$toConnectedChromeCastDeviceModel.R2();
    j_2.b(deviceId, "deviceId");
    String friendlyName = $this$toConnectedChromeCastDeviceModel.T2();
    j_2.b(friendlyName, "friendlyName");
    // The third argument is always true, so every device converted here reports itself as
    // selected.
    return new ChromeCastDevice(deviceId, friendlyName, true);
  }

}
