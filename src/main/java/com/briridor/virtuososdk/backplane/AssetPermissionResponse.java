/*
 * Turns a backplane permission reply into a result that can be queried. The JSON constructor first
 * maps the numeric response code to a permission code. It then copies the account and asset totals
 * and fills two lists with per-device entries through parseAccountDownloads and
 * parseAssetDownloads. isPermitted, getResponseStatus and getResponseString derive their answers
 * from permissionCode and responseCode, and toString joins the two lists for logging. The other
 * two constructors first call the no-argument one, which sets the counters to Integer.MIN_VALUE,
 * so any value the input does not supply keeps that marker.
 */
package com.briridor.virtuososdk.backplane;

import com.briridor.virtuososdk.client.IAssetPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single object storing the asset permission response from the backplane.
 */
public final class AssetPermissionResponse implements IAssetPermission
{
    /**
     * Download totals reported by the backplane for a single device.
     * 
     */
    public class DeviceDownloadTotal implements Serializable
    {
        /**
         * The device id requested
         */
        public String deviceId;
        
        /**
         * The total number of downloads for this device.
         */
        public int totalDownloads;
        
        /**
         * Leaves deviceId null and totalDownloads 0; the two-argument constructor chains here and
         * then assigns both.
         */
        public DeviceDownloadTotal()
        {
            
        }
        
        /**
         * Constructor.
         * @param deviceId
         * @param totalDownloads
         */
        public DeviceDownloadTotal(String deviceId, int totalDownloads)
        {
            this();
            this.deviceId = deviceId;
            this.totalDownloads = totalDownloads;
        }

        @Override
        public String toString()
        {
            // Builds a JSON-like string by hand with no escaping, so a null deviceId prints as the
            // text null between the quotes.
            StringBuilder v = new StringBuilder();
            v.append("{");
            v.append(" \"mDeviceId\":\"").append(deviceId).append("\"");
            v.append(", \"mTotalDownloads\":").append(totalDownloads);
            v.append("}");
            return v.toString();
        }
    }
    
    /**
     *  Extends {@link DeviceDownloadTotal} to include status information 
     */
    public class DeviceDownloadStatus extends DeviceDownloadTotal implements Serializable
    {
        /**
         * The number of current downloads active
         */
        public int currentDownloads;
        
        /**
         * The number of pending downloads
         */
        public int pendingDownloads;
        
        /**
         * @param deviceId
         * @param totalDownloads
         * @param currentDownloads
         * @param pendingDownloads
         */
        public DeviceDownloadStatus(String deviceId, int totalDownloads, int currentDownloads, int pendingDownloads)
        {
            // deviceId and totalDownloads are stored by the parent constructor; only the two
            // status counts are held here.
            super(deviceId, totalDownloads);
            this.currentDownloads = currentDownloads;
            this.pendingDownloads = pendingDownloads;
        }
        
        @Override
        public String toString()
        {
            // Repeats the parent's two keys instead of calling super.toString(), so a change to
            // the parent's format has to be copied here as well.
            StringBuilder v = new StringBuilder();
            v.append("{");
            v.append(" \"mDeviceId\":\"").append(deviceId).append("\"");
            v.append(", \"mTotalDownloads\":").append(totalDownloads);
            v.append(", \"mCurrentDownloads\":").append(currentDownloads);
            v.append(", \"mPendingDownloads\":").append(pendingDownloads);
            v.append("}");
            return v.toString();
        }
    }

    /**
     * Receives DeviceDownloadTotal entries from parseAccountDownloads; the element type is Object,
     * so readers must cast.
     */
    public final List<Object> accountDownloads;
    
    /**
     * Receives DeviceDownloadStatus entries from parseAssetDownloads.
     */
    public final List<Object> assetDownloads;
    
    /**
     * Set from responseCode by the JSON constructor's switch or given directly to the
     * three-argument constructor; isPermitted accepts only 0 and -1.
     */
    public int permissionCode;
    
    public int accountTotal;
    
    public int assetTotal;
    
    /**
     * Only the JSON constructor sets this. Elsewhere it stays Integer.MIN_VALUE, which
     * getResponseStatus sends to 15 through its non-positive branch.
     */
    public int responseCode;
    
    /**
     * Set only when permissionCode is 16 and the reply has a response_header; otherwise
     * getResponseString describes the permission code instead.
     */
    public String responseString;
    
    public static AssetPermissionResponse create(JSONObject response, int code)
    {
        return new AssetPermissionResponse(response, code);
    }
    
    public AssetPermissionResponse()
    {
        // 0x80000000 is Integer.MIN_VALUE; each counter and responseCode keeps it unless a later
        // constructor or the JSON overwrites it.
        permissionCode = 0x80000000;
        accountTotal = 0x80000000;
        assetTotal = 0x80000000;
        responseCode = 0x80000000;
        responseString = null;
        // The lists are final and created only here, so every constructor must chain through
        // this() before the parsers can append to them.
        accountDownloads = new ArrayList<Object>();
        assetDownloads = new ArrayList<Object>();
    }
    
    /*
     * Constructor setting the permission code and the totals directly.
     */
    public AssetPermissionResponse(int permissionCode, int accountTotal, int assetTotal)
    {
        // responseCode and both lists keep their defaults, so an object built this way reports
        // response status 15.
        this();
        this.permissionCode = permissionCode;
        this.accountTotal = accountTotal;
        this.assetTotal = assetTotal;
    }
    
    /*
     * Parses the provided json object created from a backplane response, together with the provided
     * response code.
     */
    public AssetPermissionResponse(JSONObject json, int code)
    {
        this();
        
        // Used for the generated response code
        responseCode = code;  
        // The code is mapped before the JSON is read so that the response_header check below can
        // see permission code 16. Example: 200 is positive, reaches default and gives 16; -63 and
        // any unlisted non-positive code give -2.
        switch (responseCode)
        {
        case 0:
            permissionCode = 0;
            break;
        case -62:
            permissionCode = 14;
            break;
        case -64:
            permissionCode = 17;
            break;
        case -61:
            permissionCode = 13;
            break;
        case -63:
        default:
            if (responseCode > 0)
                permissionCode = 16;
            else
                permissionCode = -2;
            break;
        }        
       
        // With null json the totals stay Integer.MIN_VALUE and the lists stay empty, but both
        // codes above are already set.
        if(json != null)
        {
            // These four limits are read but stored in no field, so they change nothing about the
            // object.
            @SuppressWarnings("unused")
            boolean downloadsAllowed = json.optBoolean("download_allowed", false);
            @SuppressWarnings("unused")
            int accountMax = json.optInt("account_max", -1);
            @SuppressWarnings("unused")
            int assetMax = json.optInt("asset_max", -1);
            @SuppressWarnings("unused")
            int copiesMax = json.optInt("copies_max", -1);
            
            JSONObject account = json.optJSONObject("account");
            JSONObject asset = json.optJSONObject("asset");
                       
            if(account != null)
            {
                // optInt with no default yields 0 when total_downloads is missing or not numeric,
                // not the MIN_VALUE marker.
                this.accountTotal = account.optInt("total_downloads");
                // This object's own list is passed in, so the parsed entries are appended to
                // accountDownloads.
                parseAccountDownloads(account.optJSONArray("downloads"), accountDownloads);
            }
            
            if(asset != null)
            {
                this.assetTotal = asset.optInt("total_downloads");
                parseAssetDownloads(asset.optJSONArray("downloads"), assetDownloads);
            }
            
            // Only a positive response code (permission code 16) lets the server's message replace
            // the generated description.
            if (permissionCode == 16)
            {
                JSONObject header = json.optJSONObject("response_header");
                if (header != null)
                {
                    // optString never returns null, so once a header exists getResponseString
                    // returns this value even if response_string was absent.
                    responseString = header.optString("response_string");
                }
            }
        }
    };
    
    /**
     * Appends one DeviceDownloadTotal for each object element of downloads. A null array adds
     * nothing and non-object elements are skipped, so the list can end shorter than the array. A
     * missing total_downloads becomes Integer.MIN_VALUE.
     */
    public final void parseAccountDownloads(JSONArray downloads, List<Object> accountDownloads)
    {
        if(downloads != null)
        {
            int length = downloads.length();
            for(int i = 0; i < length; i++)
            {
                JSONObject download = downloads.optJSONObject(i);
                if(download != null)
                {
                    accountDownloads.add(new DeviceDownloadTotal(download.optString("device"), download.optInt("total_downloads", 0x80000000)));
                }
            }
        }      
    }
    
    /**
     * Walks the array the same way as parseAccountDownloads but builds DeviceDownloadStatus
     * entries, with each of the three counts defaulting to Integer.MIN_VALUE. Example:
     * {"device":"d1","current_downloads":2} gives total MIN_VALUE, current 2 and pending
     * MIN_VALUE.
     */
    public final void parseAssetDownloads(JSONArray downloads, List<Object> assetDownloads)
    {
        if(downloads != null)
        {
            int length = downloads.length();
            for(int i = 0; i < length; i++)
            {
                JSONObject download = downloads.optJSONObject(i);
                if(download != null)
                {
                    assetDownloads.add(new DeviceDownloadStatus(download.optString("device"), 
                            download.optInt("total_downloads", 0x80000000), 
                            download.optInt("current_downloads", 0x80000000), 
                            download.optInt("pending_downloads", 0x80000000)
                            ));
                }
            }
        }
    }

    /**
     * @return <code>true</code> if the permission code is 0 or -1
     * <code>false</code> otherwise
     */
    @Override
    public boolean isPermitted()
    {
        // The JSON constructor never produces -1, so that value can only come from the
        // three-argument constructor or a direct write to the public field.
        return permissionCode == -1 || permissionCode == 0;
    }
    
    @Override
    public boolean isDenied()
    {
        // Always the negation of isPermitted, so every permission code other than 0 and -1 counts
        // as denied.
        return !isPermitted(); 
    }

    /**
     * @return the permissionCode
     */
    @Override
    public int getPermissionCode()
    {
        return permissionCode;
    }
    
    /**
     * @return the responseCode
     */
    @Override
    public int getResponseCode()
    {
        return responseCode;
    }

    @Override
    public int getResponseStatus()
    {
        // Reads responseCode directly rather than permissionCode. Example: 0 gives 1, 404 gives
        // 16, and -63 or any unlisted non-positive code gives 15.
        switch (responseCode)
        {
        case 0:
            return 1;
        case -61:
            return 13;
        case -62:
            return 14;
        case -63:
            return 15;
        case -64:
            return 17;
        default:
            if (responseCode > 0)
                return 16;
            else
                return 15;
        }
    }
    
    
    @Override
    public String getResponseString()
    {
    	// A stored server message takes priority; otherwise the text comes from
    	// PermissionCode.describe for the current permission code.
    	if (responseString != null)
    		return responseString;
    	else 
    		return IAssetPermission.PermissionCode.describe(permissionCode);
    }
    
    
    /*
     * Concatenates the items of a list, separated by commas.
     * @param stringCollection list of items being concatenated
     * @return the concatenated string
     */
    public <T>String join(List<T> stringCollection) {
        // Each element is appended through its toString, so the download lists come out as
        // comma-separated JSON-like objects; an empty list yields nothing between the brackets.
        StringBuffer v = new StringBuffer();
        int len = stringCollection.size();
        
        for (int i = 0; i < len; i++) {
            v.append(stringCollection.get(i));
            if (i < len - 1) {
                v.append(",");
            }
        }
        
        return v.toString();
    }
    
    /*
     * @see java.lang.Object#toString
     * Build and return a string representation of this object.
     */
    @Override
    public String toString()
    {
        // Emits both joined lists, then the permission code and both totals; responseCode and
        // responseString are left out.
        StringBuilder v = new StringBuilder();
        
        v.append("{");
        v.append("AssetPermission:"); 
        v.append("{\"mAccountDownloadsPerDevice\":[").append(join(accountDownloads)).append("]");
        v.append(",\" mAssetDownloadsPerDevice\":[").append(join(assetDownloads)).append("]"); 
        v.append(",\" mPermissionCode\":").append(permissionCode);
        v.append(",\" mAccountTotal\":").append(accountTotal);
        v.append(",\" mAssetTotal\":").append(assetTotal);
        v.append("}");
        
        return v.toString();
    }
}
