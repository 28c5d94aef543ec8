/*
 * Downloads ad video media and removes ad records and files that are no longer needed, all through
 * the client's content provider. Refresh and cleanup requests are posted as messages to one
 * background HandlerThread, so that work runs one message at a time off the caller's thread. A
 * refresh keeps taking the next pending ad video row and hands it to the download engine with this
 * object as the listener. It stops when no row is left, a start is refused or an exception occurs,
 * and then runs cleanup. The engine reports back through downloadUpdate, which writes progress,
 * completion and retry counts into the ad video row. The running flag allows only one refresh
 * started through tryStartRefresh to be queued or running at a time, and the handler clears it
 * when that refresh ends.
 */
package ad.vast.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.briridor.virtuososdk.ads.vast.VirtuosoAdMediaFile;
import com.briridor.virtuososdk.download.VirtuosoEngineStatus;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import app.client.ClientBuilder;

import app.backplane.store.AdSlotColumns.AdSlot;
import app.backplane.store.AdVideoColumns;
import app.backplane.store.AdVideoColumns.AdVideo;
import app.backplane.store.AssetColumns.AssetContentColumns;
import app.backplane.store.VastAdColumns;
import app.backplane.store.VastAdColumns.VastAd;

import download.engine.DownloadEngine;
import download.engine.DownloadEngine2;
import download.engine.DownloadUpdateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdMediaCache implements DownloadUpdateListener {
  /**
   * Projection for the asset query in cleanupExpiredAds; its column indexes are looked up by name,
   * so the order here does not matter.
   */
  public static final String[] STATE_PROJECTION = { "_id", "contentState", "errorType"};

  /**
   * Set to null by detachListener; a later startDownload then throws NullPointerException, which
   * the refresh loop catches and treats as the end of the loop.
   */
  public DownloadEngine2 downloader;

  public final HandlerThread messageThread;
  /**
   * Bound to messageThread's looper, so every handleMessage call runs on that one thread, in the
   * order the messages were sent.
   */
  public final MessageHandler messageHandler;
  public Context context;
  public ContentResolver resolver;
  public String contentAuthority;

  public AtomicBoolean running;

  public AdMediaCache(DownloadEngine2 downloader) {
    this.downloader = downloader;
    messageThread = new HandlerThread("DownloaderMessages");
    try {
      messageThread.start();
    }catch(IllegalStateException ise)
    {
      CnCLogger.Log.error("Failed to start message handler thread on downloader. Nothing will download");
    }
    // getLooper waits until the started thread has created its looper, so the thread must be
    // started first.
    messageHandler = new MessageHandler(messageThread.getLooper());
    context = CommonUtil.getAppContext();
    resolver = context.getContentResolver();
    // Authority used to build every provider URI in this class.
    contentAuthority = CommonUtil.getClientPackage(context);
    // Starts false so that the first tryStartRefresh succeeds.
    running = new AtomicBoolean(false);
  }

  public void detachListener() {
    this.downloader = null;
  }

  /**
   * Not guarded by running, so a cleanup may be queued beside a refresh, but the single handler
   * thread still runs them one after the other.
   */
  public void scheduleCleanup()
  {
    Message msg = messageHandler.obtainMessage(Fetcher.MESSAGE_CLEANUP);
    // The handler is static and gets the cache instance back from obj, so a message whose obj is
    // null is logged and dropped.
    msg.obj = this;
    messageHandler.sendMessage(msg);
  }

  /*
      Try and start a refresh operation
   */
  public synchronized boolean tryStartRefresh()
  {
    // The first call flips false to true, returns true and posts a refresh; any further call
    // returns false and posts nothing until the handler resets the flag.
    boolean gotIt = running.compareAndSet(false, true);
    if(gotIt)
    {
      Message msg = messageHandler.obtainMessage(Fetcher.MESSAGE_REFRESH);
      msg.obj = this;
      messageHandler.sendMessage(msg);
    }
    return gotIt;
  }

  /**
   * Holds only the message codes shared by the senders and MessageHandler.
   */
  static class Fetcher
  {
    static final int MESSAGE_REFRESH = 1;
    static final int MESSAGE_CLEANUP = 2;
  }

  public static class MessageHandler extends Handler
  {
    public MessageHandler(Looper loop)
    {
      super(loop);
    }

    @Override
    public void handleMessage(Message msg)
    {
      switch(msg.what)
      {
        // Exceptions from either task are caught and logged, so the looper thread stays alive for
        // later messages.
        case Fetcher.MESSAGE_CLEANUP:
          if(msg.obj == null)
          {
            CnCLogger.Log.error("Fetcher message missing obj");
            break;
          }
          AdMediaCache fetch = (AdMediaCache)msg.obj;
          try
          {
            fetch.cleanupExpiredAds();
          }catch(Exception e)
          {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
              CnCLogger.Log.debug("Caught exception in ad cleanup check", e);
          }
          break;
        case Fetcher.MESSAGE_REFRESH:
          if(msg.obj == null)
          {
            CnCLogger.Log.error("Fetcher message missing obj");
            break;
          }
          AdMediaCache refresh = (AdMediaCache)msg.obj;
          try
          {
            refresh.refreshAdMediaCache();
          }catch(Exception e)
          {
            if(CnCLogger.Log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
              CnCLogger.Log.debug("Caught exception in refresh Ad media", e);
          }
          // Runs even when the refresh threw, so the flag is always released; if it was already
          // false, the only effect is an error log.
          if(!refresh.running.getAndSet(false))
            CnCLogger.Log.error("Stopping ad fetcher which is already marked not running");
          break;
        default:
          CnCLogger.Log.error("Unrecognised message");
          break;
      }
    }
  }

  /**
   * Runs on the handler thread. The next-item URI is queried again on each pass, so every pass
   * sees the rows as they are after the previous start.
   */
  public final void refreshAdMediaCache()
  {
    boolean start = true;
    while(start)
    {
      Cursor c = null;
      try
      {
        c = resolver.query(AdVideo.getNextUri(contentAuthority), AdVideoColumns.columns, null, null, null);
        if(c != null && c.getCount() > 0 && c.moveToFirst())
        {
          // The engine's return value decides the loop: false means the download was not accepted,
          // so no further rows are tried.
          if(!startDownload(c))
          {
            start = false;
            CnCLogger log = CnCLogger.Log;
            if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
              log.debug("Fetch video content failed on cancellation or missing data. Cancelling loop.");
          }
        }
        else
        {
          start = false;
          CnCLogger log = CnCLogger.Log;
          if(log.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
            log.debug("No ad media downloads outstanding");
        }
      }
      catch(Exception e)
      {
        // An exception ends the loop, but the cleanup after the loop still runs.
        start = false;
        CnCLogger.Log.warn("Completing refreshAdMediaCache with exception: " + e.getMessage());
      }
      finally
      {
        if(c!=null)
          c.close();
      }
    }

    cleanupExpiredAds();
  }

  /**
   * Two phases, each in its own try/finally, so the cursors are closed while exceptions still
   * reach the caller. Phase one deletes VastAd rows whose asset no longer qualifies. Phase two
   * deletes ad videos, with their files, that no ad slot references.
   */
  public final void cleanupExpiredAds()
  {
    Cursor cVA = null;
    Cursor cState = null;
    try
    {
      // get VastAd records.
      cVA = resolver.query(VastAd.getContentUri(contentAuthority), VastAdColumns.columns, null, null, null);
      // create a lookup of which ads Ids belong to which assets
      if(cVA!=null && cVA.getCount() > 0) {
        // put all the data into a map of asset id to list of ad Ids.
        // then remove all assets that still need their ads from the map.
        // then delete the ads for all assets left in the map.
        HashMap<Integer, ArrayList<Integer>> map = new HashMap<Integer, ArrayList<Integer>>();
        int vaIdIdx = cVA.getColumnIndex("_id");
        int assetIdIdx = cVA.getColumnIndex("assetid");
        boolean expiry = cVA.moveToFirst();
        while (expiry) {
          int vaId = cVA.getInt(vaIdIdx);
          int guid = cVA.getInt(assetIdIdx);
          // Groups ad ids by asset: rows (5, asset 9) and (6, asset 9) give {9: [5, 6]}.
          ArrayList<Integer> idList = map.get(guid);
          if(idList==null)
            idList = new ArrayList<Integer>();
          idList.add(vaId);
          map.put(guid, idList);
          expiry = cVA.moveToNext();
        }

        // query assets with ad support.
        // Assets in content state 0 without error type 11 or 14 keep their linked ads.
        cState = resolver.query(AssetContentColumns.contentUri(contentAuthority), STATE_PROJECTION, "adSupport>0", null, null);
        int aId = 0;
        int cState_idx = 0;
        int eType = 0;
        // Column indexes are read only when the asset cursor has a row; otherwise the loop below
        // does not run.
        expiry = cState!=null && cState.moveToFirst();
        if (expiry) {
          aId = cState.getColumnIndex("_id");
          cState_idx = cState.getColumnIndex("contentState");
          eType = cState.getColumnIndex("errorType");
        }
        while (expiry) {
          int id = cState.getInt(aId);
          if(map.containsKey(id))
          {
            int errorType = cState.getInt(eType);
            int state = cState.getInt(cState_idx);
            // An asset in state 0 with error type 3 keeps its ads. The same asset with error type
            // 11 or 14, or in any nonzero state, stays in the map and loses its ads. Assets that
            // this query does not return stay in the map as well.
            if(state == 0 &&
                    errorType != 11 &&
                    errorType != 14)
              map.remove(id);
          }
          expiry = cState.moveToNext();
        }

        // delete the ads of any assets left in the map.
        if(map.size()>0)
        {
          ArrayList<Integer> toExpire = null;
          Iterator<ArrayList<Integer>> iter = map.values().iterator();
          while(iter.hasNext())
          {
            toExpire = iter.next();
            Iterator<Integer> ids = toExpire.iterator();
            while(ids.hasNext())
            {
              int adId = ids.next();
              // Each ad is deleted by its own id URI; a count other than 1 is only logged, and the
              // loop goes on.
              int expired = resolver.delete(ContentUris.withAppendedId(VastAd.getContentUri(contentAuthority), adId), null, null);
              if(expired!=1)
              {
                CnCLogger.Log.warn("Deleted " + expired + " rows in ad expiry checks");
              }
            }
          }
        }
      }
    }
    finally
    {
      if(cState!=null && !cState.isClosed())
        cState.close();
      if(cVA!=null && !cVA.isClosed())
        cVA.close();
    }

    Cursor groups = null;
    Cursor videos = null;

    try
    {
      // Delete any ad media, with its file, that no ad slot refers to anymore
      HashSet<Integer> fds = new HashSet<Integer>();
      // Collects every mfid value from the ad slots; phase two treats an ad video whose id is not
      // in this set as unreferenced.
      groups = resolver.query(AdSlot.getContentUri(contentAuthority), new String[] { "mfid" }, null, null, null);
      boolean move = groups!=null && groups.moveToFirst();
      while(move)
      {
        fds.add(groups.getInt(0));
        move = groups.moveToNext();
      }
      videos = resolver.query(AdVideo.getContentUri(contentAuthority), AdVideoColumns.columns, null, null, null);
      move = videos != null && videos.moveToFirst();
      int vidIdx = 0;
      int fpIdx = 0;
      if(move)
      {
        vidIdx = videos.getColumnIndex("_id");
        fpIdx = videos.getColumnIndex("filePath");
      }
      while(move)
      {
        int v_id = videos.getInt(vidIdx);
        if(!fds.contains(v_id))
        {
          String filepath = videos.getString(fpIdx);
          // The file is removed before the row, while its path is still in hand; deleteFile only
          // logs failures, so the row is deleted either way.
          deleteFile(filepath);
          resolver.delete(ContentUris.withAppendedId(AdVideo.getContentUri(contentAuthority), v_id), null, null);
        }
        move = videos.moveToNext();
      }
    }
    finally
    {
      if(videos!=null && !videos.isClosed())
        videos.close();
      if(groups!=null && !groups.isClosed())
        groups.close();
    }
  }

  /**
   * The cursor must already be on a row. That row becomes the download payload, and this object is
   * registered to receive the engine's downloadUpdate callbacks for it.
   */
  public final boolean startDownload(Cursor content)
  {
    VirtuosoAdMediaFile object = new VirtuosoAdMediaFile(content);
    Bundle data = new Bundle();
    data.putParcelable("download_file_data", object);
    return downloader.startDownloadWithCallback(data, this);
  }

  /**
   * With before set true (the completion path), the file is unpaused and its expiry time is set
   * from the client's elapsed value. The row is then updated at the id taken from getType.
   */
  public final void updateAdProgress(VirtuosoAdMediaFile file, boolean before)
  {
    if(before)
    {
      file.setPaused(false);
      ClientBuilder client = new ClientBuilder();
      file.setExpiryTime(client.build().getElapsed());
    }
    resolver.update(ContentUris.withAppendedId(AdVideo.getContentUri(contentAuthority), file.getType()),
            file.toContentValues(), null, null);
  }

  public final void deleteFile(String filepath)
  {
    // Null or empty paths do nothing.
    if(TextUtils.isEmpty(filepath))
      return;

    File file = new File(filepath);

    // log when the path is not writable or points to root
    if(!file.canWrite())
      CnCLogger.Log.warn("File deletion failed for: " + filepath + " not writable");
    if("/".equalsIgnoreCase(filepath))
      CnCLogger.Log.warn("File deletion failed for: " + filepath + " cannot delete root");
    // if it is a directory, recurse into it, looking through all sub directories and files.

    if(file.isDirectory())
    {
      deleteRecursively(file);
    }
    // attempt to delete the file.
    if (!file.delete())
    {
      CnCLogger.Log.warn("File deletion failed for: " + filepath);
    }
    else
    {
      final CnCLogger cncLogger = CnCLogger.Log;
      if(cncLogger.shouldLog(CommonUtil.CnCLogLevel.DEBUG))
        cncLogger.debug("File deletion succeeded for: " + filepath);
    }
  }

  public final void deleteRecursively(File dir)
  {
    // listFiles returns null on an I/O error or when dir is not a directory; deletion is
    // depth-first, and a failed entry is logged and skipped.
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (int i=0; i<files.length; i++) {
      String filepath = files[i].getPath();
      if (files[i].isDirectory())
        deleteRecursively(files[i]);
      if (!files[i].delete())
      {
        final CnCLogger cncLogger = CnCLogger.Log;
        cncLogger.warn("File deletion failed for: " + filepath);
      }
      else
      {
        final CnCLogger cncLogger = CnCLogger.Log;
        if(cncLogger.shouldLog(CommonUtil.CnCLogLevel.INFO))
        {
          cncLogger.info("File deletion succeeded for: " + filepath);
        }
      }
    }
  }

  @Override
  public void downloadUpdate(DownloadEngine2 manager, int what, Parcelable content) {
    VirtuosoAdMediaFile file = null;
    switch( what )
    {
      // Codes 2 and 37 save progress as it stands, with no completion changes.
      case 2:
      case 37:
        file = ((Bundle)content).getParcelable("download_update_data");
        try
        {
          updateAdProgress(file, false);
        }catch(Exception e)
        {
          CnCLogger.Log.warn("Handled exception in saving ad progress update, " + e.getMessage());
        }
        break;
      // Code 3 re-reads the stored row and saves the update with completion handling only if that
      // row still exists.
      case 3:
        file = ((Bundle)content).getParcelable("download_update_data");
        VirtuosoAdMediaFile original = null;
        Cursor source = null;
        try
        {
          source = resolver.query(ContentUris.withAppendedId(AdVideo.getContentUri(contentAuthority), file.getType()), AdVideoColumns.columns, null, null, null);
          boolean move = source!=null && source.moveToFirst();
          if(move) {
            original = new VirtuosoAdMediaFile(source);
            updateAdProgress(file, true);
          }
        }catch(Exception e)
        {
          CnCLogger.Log.error("");
        }
        finally
        {
          if(source!=null && !source.isClosed())
            source.close();
        }
        break;
      // These codes need no work here; any code not listed falls to the default and is logged as
      // an error.
      case 1:
      case 4:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
        // Nothing to do on these messages
        break;
      case 0:
        VirtuosoEngineStatus status = ((Bundle) content).getParcelable("download_update_data");
        // Only an engine status with state 5 that carries a file changes the retry count. The
        // count is read through getEndTime and written back through setSize.
        if(status.getState() == 5)
        {
          file = status.getExtras().getParcelable("virtuoso_file");
          if(file != null)
          {
            // Each such status adds one retry. For example, if maxRetries were 3, a stored count
            // of 2 becomes 3 and triggers setPaused(false) before the save.
            long retries = file.getEndTime();
            retries++;
            file.setSize(retries);
            if(retries >= DownloadEngine.maxRetries)
              file.setPaused(false);
            updateAdProgress(file, false);
          }
        }
        break;
      default:
        CnCLogger.Log.error("unhandled download callback type " + what);
        break;
    }
  }
}
