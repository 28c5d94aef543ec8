/*
 * Holds one device record from the backplane and carries it across Android process boundaries as a
 * Parcelable. A Device is built either from a backplane JSON object or from a Parcel through
 * CREATOR, which goes through readFromParcel. writeToParcel and readFromParcel must keep the same
 * field order. Strings pass through writeNullableString and readNullableString so that a null
 * survives the round trip as the text "null".
 */
package com.briridor.virtuososdk.backplane;

import android.os.Parcel;
import android.os.Parcelable;

import com.briridor.virtuososdk.client.IBackplaneDevice;

import org.json.JSONObject;

public class Device implements IBackplaneDevice
{
        @Override
	 public int describeContents()
	      {
	         // Reports no special contents, such as file descriptors, in the flattened form.
	         return 0;
	      }
	      @Override
	     public void writeToParcel(Parcel out, int flags) {
	          // Parcel reads are positional, so this order (id, nick name, download flag, external
	          // id, current flag, model, protocol, client, device version, sync date, modified)
	          // must match readFromParcel exactly.
	          writeNullableString(out, deviceId);
	          writeNullableString(out, nickName);
	          // downloadEnabled is read back as != 0 and currentDevice as == 1. Both agree for the 0 and
	          // 1 written here.
	          out.writeInt(downloadEnabled ? 1 : 0);
	          writeNullableString(out, externalDeviceId);
	          out.writeInt(currentDevice ? 1:0);
	          writeNullableString(out, deviceModel);
	          writeNullableString(out, protocolVersion);
	          writeNullableString(out, clientVersion);
	          writeNullableString(out, deviceVersion);
	          out.writeLong(lastSyncDate);
	          out.writeLong(lastModified);
	      }
	      
	      /** static field used to regenerate object, individually or as arrays */
	     public static final Parcelable.Creator<IBackplaneDevice> CREATOR = new Parcelable.Creator<IBackplaneDevice>() {
	          @Override
		public IBackplaneDevice createFromParcel(Parcel in) {
	              // Delegates to the Parcel constructor, which reads the fields back in
	              // writeToParcel's order.
	              return new Device(in);
	         }
	          @Override
		public IBackplaneDevice[] newArray(int size) {
	              return new Device[size];
	         }
	      };
	      
	      /** constructor (from a Parcel) */
	     public Device(Parcel in) {
	         readFromParcel(in);
	      }
	     @Override
	     public String getDeviceVersion()
	     {
	    	 return deviceVersion;
	     }
	     @Override
	     public String getExternalDeviceId()
	     {
	    	 return externalDeviceId;
	     }
	     @Override
	     public boolean isCurrentDevice()
	     {
	    	 return currentDevice;
	     }
	     @Override
	     public String getDeviceModel()
	     {
	    	 return deviceModel;
	     }
	     @Override
	     public String getProtocolVersion()
	     {
	    	 return protocolVersion;
	     }
	     @Override
	     public String getDeviceId()
	     {
	    	 return deviceId;
	     }
	     @Override
	     public String getClientVersion()
	     {
	    	 return clientVersion;
	     }
	     /**
	      * The only code shown that sets currentDevice to true; the JSON constructor leaves it
	      * false.
	      */
	     public void markCurrentDevice()
	     {
	    	 currentDevice = true;
	     }
    
    public String deviceId = null;
    public String externalDeviceId = null;
    public String nickName = null;
    public String deviceModel = null;
    public String protocolVersion = null;
    public String clientVersion = null;
    public String deviceVersion = null;
    public boolean downloadEnabled = false;
    public boolean currentDevice = false;
    public long lastSyncDate = 0;
    public long lastModified = 0;
    
    
     
      
      /**
       * Reading in the same sequence as writeToParcel is required; reordering either side shifts
       * every later field.
       */
      public void readFromParcel(Parcel in) {
    	  deviceId = readNullableString(in);
    	  nickName = readNullableString(in);
    	  downloadEnabled = (in.readInt() !=0);
    	  externalDeviceId = readNullableString(in);
    	  currentDevice = (in.readInt()==1);
    	  deviceModel = readNullableString(in);
    	  protocolVersion = readNullableString(in);
    	  clientVersion = readNullableString(in);
    	  deviceVersion = readNullableString(in);
          lastSyncDate = in.readLong();
          lastModified = in.readLong();
      }
      
      public String readNullableString(Parcel in)
      {
      String v = in.readString();
      // A genuine string equal to "null" in any letter case also comes back as null, since it
      // cannot be told apart from the marker written for null.
      return "null".equalsIgnoreCase(v) ? null : v;
      }
      
      public void writeNullableString(Parcel out, String v)
      {
          // Writes a literal marker in place of null so that readNullableString can restore it.
          out.writeString(v == null ? "null" : v);
      }

    /**
     * Construct a device object from a JSON Object
     * @param obj <code> JSON Object</code> containing device info
     */
    public Device(JSONObject obj)
    {
    	// A null object leaves every default. With a non-null object, missing string keys become
    	// "" rather than null through optString, and missing longs become 0. currentDevice is never read
    	// from JSON and stays false.
    	if(obj != null)
    	{
    		deviceId = obj.optString("device_id");
    		externalDeviceId = obj.optString("external_device_id");
    		nickName = obj.optString("nick_name");
    		downloadEnabled = obj.optBoolean("download_enabled", false);
    		deviceModel = obj.optString("device_model");
    		protocolVersion = obj.optString("protocol_version");
    		clientVersion = obj.optString("client_version");
    		deviceVersion = obj.optString("device_version");
    		// optLong without a default yields 0 for a missing date, the same as the field
    		// default.
    		lastSyncDate = obj.optLong("last_sync_date");
            lastModified = obj.optLong("last_modified");
    	}
    }
}
