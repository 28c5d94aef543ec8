package com.briridor.virtuososdk.client.drm;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.briridor.virtuososdk.client.IAsset;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import app.backplane.store.LicenseColumns;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Default license manager that stores license keys through the client's content provider
 * and posts key requests to the license server.
 * It can be extended/overridden as necessary.
 */
public class LicenseManager implements  ILicenseManager {

    private static final int VER = 1;

    public IAsset asset = null;
    public String assetId = null;

    /**
     * Each byte becomes two uppercase digits, high nibble first. For example, {0x0A, (byte) 0xF3}
     * gives "0AF3". The 0xFF mask stops sign extension: (byte) 0xF3 is -13, and unmasked it would
     * index outside HEX_DIGITS. A null array throws.
     */
    public static String toHex(byte[] data) {
        char[]chars = new char[data.length*2];
        for (int i =0; i<data.length; i++) {
            int bi = 0xFF&data[i];
            chars[2*i] = HEX_DIGITS[bi>>>4];
            chars[2*i+1] = HEX_DIGITS[bi&0x0F];
        }
        return new String(chars);
    }

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Obtain an instance of the LicenseManager for a given asset.
     *
     * @param context the context
     * @param asset the asset
     * @return the license manager with the asset set
     */
    public static ILicenseManager getLicenseManagerForAsset(Context context, IAsset asset) {
        // setAsset is called on whichever manager is returned, including a client implementation.
        return getLicenseManager(context).setAsset(asset);
    }

    /**
     * Acquire preferred ILicenseManager implementation for clients.
     * See {@link CommonUtil#createLicenseManager(Context)}.
     * If no client implementation is found, this default implementation will be returned.
     *
     * @param context the context
     * @return new ILicenseManager
     */
    public static ILicenseManager getLicenseManager(Context context) {
        ILicenseManager manager = CommonUtil.createLicenseManager(context);
        return manager == null ? new LicenseManager() : manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getVersion() {
        return VER;
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        // The request data is appended to the URL as text in the platform default charset. The
        // POST body is empty and no extra headers are sent.
        // The text is URL-encoded, so the server decodes the request as sent.
        String url = request.getDefaultUrl() + "&signedRequest=" + URLEncoder.encode(new String(request.getData()), "UTF-8");
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("executeProvisionRequest "+url+" , uuid:"+uuid.toString());
        return postRequest(url, new byte[]{}, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] fetchKeyByCacheId(Context context, String cacheId) {
        return queryKeyByCacheId(context, cacheId);
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        // When the request has no URL, getLicenseAcquisitionUrl is used. It throws unless a
        // subclass overrides it.
        String url = request.getDefaultUrl();
        if (TextUtils.isEmpty(url)) {
            // if default is null, fall back to the locally defined url
            url = getLicenseAcquisitionUrl();
        }
        if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            CnCLogger.Log.debug("executeKeyRequest "+url+" , uuid:"+uuid.toString());

        // The headers come from getRequestProperties, so overriding that method changes key
        // requests but not provisioning requests.
        return postRequest(url, request.getData(), getRequestProperties());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean saveKey(Context context, String cacheId, byte[] key) {
        return insertKey(context, cacheId, key);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void removeAllKeys(Context context) {
        deleteKeys(context, true);
    }


    /**
     * Sets the asset id that keys are stored under when no asset has been set.
     */
    public ILicenseManager setAssetId(String assetId) {
        // getAssetId uses this value only while asset is null.
        this.assetId = assetId;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ILicenseManager setAsset(IAsset asset) {
        this.asset = asset;
        // While asset is non-null, getAssetId returns asset.getUniqueKey(), so this asset id
        // is not the storage key. A null asset throws here.
        setAssetId(asset.getAssetId());
        return this;
    }

    /*----------------------------------------------------------------------------
            -- SQL Helpers
     ----------------------------------------------------------------------------*/
    public final Uri buildAuthorityUri(String authority)
    {
        return LicenseColumns.licenseUri(authority);
    }


    public final Uri buildLicenseUri(String authority, String uuid)
    {
        // The uuid path segment is the asset id from getAssetId, not a DRM scheme UUID.
        return Uri.parse("content://"+authority+"/license/uuid/"+uuid);
    }

    /**
     * The asset takes precedence over assetId. When neither is set this returns null, and callers
     * then skip the query or delete.
     */
    private String getAssetId() {
        String id = null;
        if (asset != null)
            id = asset.getUniqueKey();
        else if (assetId != null)
            id = assetId;
        return id;
    }

    public final List<byte[]> queryKeys(Context context)
    {
        List<byte[]> keys = new ArrayList<>();
        // The client package name serves as the content provider authority. Without it the result
        // is an empty list.
        String authority = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(authority)) {
            CnCLogger.Log.warn("Cannot retrieve without authority");
        } else {
            String uuid = getAssetId();
            if (uuid != null) {
                Cursor c = null;
                try {
                    ContentResolver cr = context.getContentResolver();
                    c = cr.query(buildLicenseUri(authority, uuid),
                            new String[]{"key"},
                            "uuid=?", new String[]{uuid},
                            null);
                    if (c != null) {
                        int col = c.getColumnIndex("key");
                        while (c.moveToNext()) {
                            String encoded = c.getString(col);
                            // Keys are stored as Base64 with NO_WRAP, so decoding here must match
                            // the encoding used in insertKey.
                            byte[] key = Base64.decode(encoded, Base64.NO_WRAP);
                            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                                CnCLogger.Log.debug("fetchd " + toHex(key) + " as " + encoded + " for " + uuid);
                            keys.add(key);
                        }
                    }
                } catch (Exception e) {
                    // Keys decoded before the failure stay in the returned list, so a partial list
                    // can be returned.
                    CnCLogger.Log.warn("problem retrieving keys.", e);
                } finally {
                    if (c != null && !c.isClosed())
                        c.close();
                }
            } else {
                CnCLogger.Log.info("getKeys asset or assetId not set");
            }
        }
        return keys;
    }

    public final void deleteKeys(Context context, boolean all) {
        String authority = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(authority)) {
            CnCLogger.Log.warn("Cannot remove without authority");
        } else {
            ContentResolver cr = context.getContentResolver();
            if (all) {
                // This deletes every stored key under the authority, for all assets, not only the
                // current one.
                int count = cr.delete(buildAuthorityUri(authority), null, null);
                if (count > 0)
                    CnCLogger.Log.info("deleted keys " + count);
            } else {
                String uuid = getAssetId();
                int count = 0;
                // With no asset id set, nothing is deleted.
                if (uuid != null)
                    count = cr.delete(buildLicenseUri(authority, uuid), null, null);
                if (count > 0)
                    CnCLogger.Log.info("deleted " + count + " keys for " + uuid);
            }
        }
    }

    public final boolean insertKey(Context context, String cacheId, byte[] key)
    {
        String authority = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(authority)) {
            CnCLogger.Log.warn("Cannot save without authority");
            return false;
        }
        // Keys are looked up later by cache_id, so a row without one could never be fetched.
        if (TextUtils.isEmpty(cacheId)) {
            CnCLogger.Log.warn("Cannot save without cacheId");
            return false;
        }
        boolean ret = false;
        String uuid = getAssetId();
        if (uuid != null) {
            String encoded = null;
            try {
                encoded = Base64.encodeToString(key, Base64.NO_WRAP);
                if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                    CnCLogger.Log.debug("Saving " + toHex(key) + " as " + encoded + " for " + uuid + " : " + cacheId);
                ContentResolver cr = context.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("uuid", uuid);
                cv.put("key", encoded);
                cv.put("cache_id", cacheId);
                // The row is inserted at the authority URI, not the per-asset URI. A non-null
                // result URI counts as success.
                Uri saved = cr.insert(buildAuthorityUri(authority), cv);
                ret = (saved != null);
                if (!ret)
                    CnCLogger.Log.warn("save failed for " + uuid + " with " + encoded);
            } catch (Throwable t) {
                // any failure while saving counts as not saved
                CnCLogger.Log.warn("problem saving key for " + uuid + " : " + cacheId, t);
            }
        } else {
            CnCLogger.Log.info("asset or assetId not set");
        }
        return ret;
    }


    public final byte[] queryKeyByCacheId(Context context, String cacheId)
    {
        if (TextUtils.isEmpty(cacheId)) {
            CnCLogger.Log.warn("Cannot retrieve without cacheId");
            return null;
        }
        byte[] key = null;
        String authority = CommonUtil.getClientPackage(context);
        if (TextUtils.isEmpty(authority)) {
            CnCLogger.Log.warn("Cannot retrieve without authority");
        } else {
            Cursor c = null;
            try {
                ContentResolver cr = context.getContentResolver();
                c = cr.query(buildAuthorityUri(authority),
                        new String[]{"key"},
                        "cache_id=?", new String[]{cacheId},
                        null);
                // If several rows share a cache_id, only the first one returned is used.
                if (c != null && c.moveToFirst()) {
                    int col = c.getColumnIndex("key");
                    String encoded = c.getString(col);
                    key = Base64.decode(encoded, Base64.NO_WRAP);
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
                        CnCLogger.Log.debug("fetchd " + toHex(key) + " as " + encoded + " for " + cacheId);
                } else {
                    // This debug-only branch dumps the whole license table. The case-insensitive
                    // cache_id match here is only for the log. The query above matches exactly.
                    if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG) && CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG)) {
                        CnCLogger.Log.debug("fetch failed for " + getAssetId() + " with cacheID " + cacheId + " db content:");

                        if (c != null && !c.isClosed()) {
                                // The first cursor is closed before c is reused, so the finally
                                // block only has to close the second cursor.
                                c.close();
                        }
                        c = cr.query(buildAuthorityUri(authority),
                                null,
                                null, null,
                                null);
                        while (c!=null && c.moveToNext()) {
                            int col = c.getColumnIndex("key");
                            int colToMatch = c.getColumnIndex("cache_id");
                            int uuidCol = c.getColumnIndex("uuid");
                            String encoded = c.getString(col);
                            byte[] uuidKey = Base64.decode(encoded, Base64.NO_WRAP);
                            String cacheToMatch = c.getString(colToMatch);
                            String uuidToMatch = c.getString(uuidCol);
                            CnCLogger.Log.debug(uuidToMatch + " , " + encoded + " , " + toHex(uuidKey) + " , " + cacheToMatch);
                            if (cacheToMatch!=null && cacheToMatch.equalsIgnoreCase(cacheId)) {
                                CnCLogger.Log.debug("FOUND CACHE ID !!");
                            }
                        }
                    }
                    else {
                        CnCLogger.Log.info("fetch failed for " + getAssetId() + " with cacheID " + cacheId);
                    }
                }
            } finally {
                // There is no catch here, so query and Base64 failures reach the caller, unlike in
                // queryKeys.
                if (c != null && !c.isClosed())
                    c.close();
            }
        }
        return key;
    }

    /**
     * Executes a post with a specific data and returns the result (as bytes).
     * @param url Post url.
     * @param data Post data.
     * @param properties Request properties, may be null.
     * @return Request response.
     */
    public final byte[] postRequest(String url, byte[] data, Map<String, String> properties) throws IOException {
        return Util.executePost(url, data, properties);
    }

    /**
     * Override to return any special headers that need to be transferred with the license key request.
     * This function will not be used if you override {@link #executeKeyRequest(UUID, MediaDrm.KeyRequest)}
     * @return {@code Map } of any additional header keys and corresponding values
     */
    public Map<String, String> getRequestProperties() {
        // Overriding this replaces the default Content-Type entirely.
        return Collections.singletonMap("Content-Type", "application/octet-stream");
    }

    /**
     * Use this method to fetch a list of license keys for the asset that were previously acquired.
     * If neither an asset nor an asset id has been set on the LicenseManager then this
     * method will return an empty list.
     * @param context the context
     * @return a list of keys or an empty list
     */
    public List<byte[]> getKeys(Context context) {
        return queryKeys(context);
    }




    /**
     * Override this method to provide the URL to the license server for requesting the license.
     * It is used when the key request carries no default URL.
     * @return url to the license server as a {@code String}
     */
    public String getLicenseAcquisitionUrl() {
        throw new NotImplementedException("getLicenseAcquistionUrl must return the licensing server url.");
    }

    /**
     * Removes all the keys for the current asset
     * @param context the context
     */
    public void deleteAssetKeys(Context context) {
        deleteKeys(context, false);
    }
}
