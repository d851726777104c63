/*
 * Keeps an in-memory map of audio cache entries, downloads audio files into it through a
 * downloader service, and has saver, loader and updater services persist it under named files.
 * Commands arrive through onStartCommand or the AudioCache methods; results return as local
 * broadcasts that four inner receivers turn into map updates and outgoing AudioCache broadcasts.
 * currentFile names the map held in cacheMap, savingFile and loadingFile stop duplicate runs, and
 * pendingDownloads with foregroundCount tie running downloads to the foreground notification.
 * Timestamps decide whether a save is needed, and a static registry holds maps by file name.
 */
package com.alsario.dev41191;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.alsario.dev41191.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCache methods delegate to cacheMap and answer with an empty item, empty string or false
 * when it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCache {

  /**
   * Capacity handed to each AudioCacheMap created here: by the field initializer, by onCreate and
   * by setCurrentFile.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Empty until a file is chosen; switchCurrentFile treats an empty name as nothing loaded yet and
   * adopts the current map under the new name.
   */
  private String currentFile = "";
  /**
   * Name of the file whose save is running, or empty when idle; startSave refuses a second save of
   * the same name while this matches.
   */
  private String savingFile;
  /**
   * Name of the file whose load is running, or empty; startLoad refuses a repeat while this
   * matches, and loader replies for other names are dropped.
   */
  private String loadingFile;
  /**
   * Load to start once a save ends; the saver receiver starts it on SAVED, CANCELLED and ERROR
   * alike and then clears it.
   */
  private String queuedFile = "";
  /**
   * Count of showForegroundNotification calls not yet balanced by decrementForeground; foreground
   * mode ends when it reaches zero.
   */
  private int foregroundCount;
  /**
   * Optional outside listener, told of each status change after the local broadcast goes out.
   */
  private AudioCacheListener statusListener;
  /**
   * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast carrying a
   * formatted message naming the path.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleted(String key,String value,boolean result){
      if(result){
        broadcastDeleted(key,value);
      } else {
        broadcastErrorMessage(key,getString(R.string.unable_to_delete_file, value));
      }
    }
  };
  /**
   * Declared after deleteListener so that field is already set when the initializer runs; in the
   * other order the map would get a null listener.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);

  /**
   * Stamps lastChangeTime before broadcasting, so each status change the map reports makes
   * hasUnsavedChanges true until a later save starts.
   */
  private AudioCache.AudioCacheListener mapStatusListener = new AudioCache.AudioCacheListener()
  {
    @Override
    public final void onStatusChanged(String key,CacheItemStatus status){
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key,status);
      if(statusListener != null){
        statusListener.onStatusChanged(key,status);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent){
    // A fresh binder wrapping this service is handed out on each bind.
    return new LocalBinder<>(this);
  }
  @Override
  public void onCreate(){
    super.onCreate();
    // Must be set before the receivers below are registered and before any broadcast method runs,
    // since all of them use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // download and deleteCacheFile both ask NetworkUtil.isAvailable, so it is initialised before
    // any command can arrive.
    NetworkUtil.init(this);
    notificationManager = (NotificationManager)
            getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only from API 26; the builder passes notificationChannelId on all versions,
    // and NotificationCompat ignores it on older ones.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String name = getString(R.string.audio_manager_notification_channel);
      NotificationChannel mChannel = new NotificationChannel(
              notificationChannelId, name,
              NotificationManager.IMPORTANCE_LOW);
      // The download notification stays quiet: low importance, hidden on the lock screen, no
      // badge, lights or vibration.
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      notificationManager.createNotificationChannel(mChannel);
    }

    // Replaces the map if the field was cleared or holds the shared EMPTY sentinel, so later calls
    // always have a real map to write to.
    if((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)){
      cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
    }
    // Rebinds the status listener so changes feed lastChangeTime and the STATUS_CHANGE broadcast.
    cacheMap.statusListener = mapStatusListener;

    // The null check registers each receiver at most once per instance; onDestroy unregisters it
    // and resets the field.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.alsario.dev41191.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.alsario.dev41191.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.alsario.dev41191.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.alsario.dev41191.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.alsario.dev41191.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
      }
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.alsario.dev41191.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Gives savingFile a non-null idle value before any saver reply is compared with it.
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.alsario.dev41191.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
              "com.alsario.dev41191.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.alsario.dev41191.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }

  /**
   * Shared by the builder and the channel created in onCreate; both must use the same id.
   */
  private String notificationChannelId = "audio_cache";

  /**
   * Built lazily by getNotificationBuilder and then reused, so each progress update mutates the
   * same builder.
   */
  private NotificationCompat.Builder notificationBuilder =
          null;
  private NotificationManager notificationManager = null;

  /**
   * Each call bumps the count; startForeground with the same id replaces the shown notification
   * rather than adding one.
   */
  private void showForegroundNotification(Notification notification){
    foregroundCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Wall-clock times in milliseconds: lastSavedTime is copied from saveStartTime on SAVED, and
   * lastChangeTime is set on each status change or load.
   */
  private long lastSavedTime;
  private long saveStartTime;
  private long lastChangeTime;

  /**
   * Example: a change at 1000 during a save started at 900 leaves lastSavedTime at 900 after
   * SAVED, and 1000 > 900 keeps the map marked unsaved.
   */
  private boolean hasUnsavedChanges(){
    return lastChangeTime > lastSavedTime;
  }

  /**
   * startSave itself ignores an empty currentFile and a save of the same file already in progress.
   */
  private void saveIfChanged(){
    if(hasUnsavedChanges()){
      this.startSave(currentFile,cacheMap);
    }
  }

  @Override
  public void onDestroy(){
    // Receivers are unregistered first so no reply reaches this instance during teardown; the
    // saver started just below will therefore find no receiver here.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(this.downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(this.saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(this.loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(this.updaterReceiver);
      updaterReceiver = null;
    }
    // startSave registers cacheMap in the static registry before the field is nulled, so the saver
    // can still reach the map by name.
    saveIfChanged();
    // Detaches the map from this instance; setCurrentFile and mergeAndDelete rebind both listeners
    // whenever a registered map is reused.
    if(cacheMap != null){
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory(){
    super.onLowMemory();
  }

  /**
   * Static, so it outlives a service instance for the life of the process; a ConcurrentHashMap
   * rejects null keys and values, which is why names and maps are checked first.
   */
  private static Map<String,AudioCacheMap> cacheMaps;
  /**
   * A null map removes the name; an empty or null name is ignored.
   */
  public static void registerMap(String fileName,AudioCacheMap map){
    if((fileName == null) || (fileName.length() <= 0)){ return; }
    if(cacheMaps == null){
      cacheMaps = new ConcurrentHashMap<>();
    }
    if(cacheMaps == null){ return; }
    if(map != null){
      cacheMaps.put(fileName,map);
    } else {
      cacheMaps.remove(fileName);
    }
  }

  /**
   * Returns null for an empty name, before the first registration, or for a name never registered.
   */
  public static AudioCacheMap getMap(String fileName){
    if((fileName == null) || (fileName.length() <= 0)){ return null; }
    if(cacheMaps == null){ return null; }
    return cacheMaps.get(fileName);
  }

  /**
   * Keeps the part after the last slash, or after the last backslash when there is no slash:
   * "/a/b/song.mp3" gives "song.mp3", and a name with neither separator comes back unchanged.
   */
  private static String getFileName(String path){
    if(path == null){ return ""; }
    int index = path.lastIndexOf('/');
    if(index < 0){ index = path.lastIndexOf("\\"); }
    if(index >= 0){ path = path.substring(index + 1); }
    return path;
  }

  private static void broadcastSetDownloaded(Context context,
                                             String fileName,String key,String value,Intent origIntent){
    // Quietly does nothing unless the cache file name, key and path are all non-empty.
    if(fileName == null || fileName.isEmpty() || key == null || key.isEmpty()
            || value == null || value.isEmpty()){ return; }
    // Asks the updater service to mark the key downloaded in a cache file other than the current
    // one; the original downloader extras are copied first, then the three fields are set over
    // them.
    Intent intent = new Intent("com.alsario.dev41191.AudioCacheUpdater.action.SET_DOWNLOADED",null,
            context.getApplicationContext(),AudioCacheUpdater.class);
    if (origIntent != null) {
      intent.putExtras(origIntent.getExtras());
    }
    intent.putExtra("com.alsario.dev41191.extra.AUDIO_CACHE_FILENAME", fileName);
    intent.putExtra("com.alsario.dev41191.extra.KEY", key);
    intent.putExtra("com.alsario.dev41191.extra.PATH",value);
    ContextCompat.startForegroundService(context,intent);
  }

  // Saver

  private void startSave(String fileName,AudioCacheMap map){
    // A second request for the file already saving is dropped; a request for a different file
    // overwrites savingFile, so replies for the earlier save are then ignored.
    if((fileName == null) || (fileName.length() <= 0)){ return; }
    if((map == null) || (fileName.equals(savingFile))){ return; }
    Intent intent = new Intent(this,AudioCacheSaver.class);
    // The saver receives only the file name, so the map is registered under that name before the
    // service starts.
    registerMap(fileName,map);
    intent.putExtra("com.alsario.dev41191.extra.FILENAME", fileName);
    savingFile = fileName;
    // Taken before the service starts; the SAVED handler copies it into lastSavedTime, not the
    // time the reply arrives.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(this,intent);
  }

  /**
   * Replies are matched against savingFile, so a reply for an older or unknown save is dropped.
   * Only SAVED moves lastSavedTime; a cancelled or failed save leaves changes counted as unsaved.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent){
      final String action = intent.getAction();
      if("com.alsario.dev41191.AudioCacheSaver.broadcast.SAVED".equals(action)){
        final String fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        if((fileName == null) || !fileName.equals(savingFile)){ return; }
        // Stamped with the time the save started, so changes made while it ran still count as
        // unsaved. hasUnsavedChanges compares against this.
        lastSavedTime = saveStartTime;
        broadcastSaved(fileName);
        savingFile = "";
        // The queued load waits until the save has ended, so the file is not read while it is
        // being written.
        if ((queuedFile != null) && (queuedFile.length() > 0)) {
          startLoad(queuedFile);
          queuedFile = "";
        }
      } else if("com.alsario.dev41191.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
        final String fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        if((fileName == null) || !fileName.equals(savingFile)){ return; }
        broadcastCancelled(fileName);
        savingFile = "";
        if ((queuedFile != null) && (queuedFile.length() > 0)) {
          startLoad(queuedFile);
          queuedFile = "";
        }
      } else if("com.alsario.dev41191.AudioCacheSaver.broadcast.ERROR".equals(action)){
        final String fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        if((fileName == null) || !fileName.equals(savingFile)){ return; }
        broadcastError();
        savingFile = "";
        if ((queuedFile != null) && (queuedFile.length() > 0)) {
          startLoad(queuedFile);
          queuedFile = "";
        }
      }

    }
  }

  private AudioCacheSaverReceiver saverReceiver;

  // Loader

  final void startLoad(String fileName){
    if((fileName == null) || (fileName.length() <= 0)){ return; }
    if(fileName.equals(loadingFile)){ return; }
    Intent intent = new Intent(this,AudioCacheLoader.class);
    intent.putExtra("com.alsario.dev41191.extra.FILENAME", fileName);
    loadingFile = fileName;
    startService(intent);
    // A queued load that is started now needs no second start after the next save.
    if(fileName.equals(queuedFile)){ queuedFile = ""; }
  }

  /**
   * With no map registered for the name, this starts from an empty map, or keeps the current one
   * when mergeOld is set, registers it and loads the file; the LOADED result then calls back here
   * with mergeOld set. With a registered map, that map is reused and its listeners are rebound,
   * since onDestroy may have cleared them. mergeOld copies the outgoing map's entries into the
   * incoming one.
   */
  private void setCurrentFile(String fileName,boolean mergeOld) {
    AudioCacheMap newCache = getMap(fileName);
    if(newCache == null){
      // With mergeOld and an existing map, the current map object itself is registered under the
      // new name. Example: on the first switch from an empty currentFile, the map already in
      // memory becomes the map for the new name, and the load then fills it.
      if(!mergeOld || (cacheMap == null)){
        cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
      }
      cacheMap.statusListener = mapStatusListener;
      registerMap(fileName,cacheMap);
      // When the LOADED reply for this name arrives, setCurrentFile runs again with mergeOld;
      // getMap now returns this same map, so newCache equals cacheMap and no merge happens.
      startLoad(fileName);
    } else {
      newCache.deleteListener = deleteListener;
      newCache.statusListener = mapStatusListener;
      if(mergeOld){
        if((cacheMap != null) && (newCache != cacheMap)){
          newCache.merge(cacheMap);
        }
      }
      cacheMap = newCache;
    }
    // Set after startLoad is called; the LOADED reply comes later through a receiver, by which
    // time currentFile already holds this name and the reply is accepted.
    currentFile = fileName;
  }

  /**
   * Folds a second cache file into the current one. Returns false for an empty name, for the
   * current file, or when no map is registered under the name; otherwise the current map is merged
   * into the old one, which becomes the current map under currentFile.
   */
  private static boolean mergeAndDelete(AudioCacheService service,String fileNameToDelete){
    if((fileNameToDelete == null) || (fileNameToDelete.length() <= 0)) {
      return false; }
    if((fileNameToDelete.equals(service.currentFile))) {
      return false; }
    AudioCacheMap oldCache = getMap(fileNameToDelete);
    if(oldCache == null){ return false; }
    if(oldCache != null) {
      oldCache.deleteListener = service.deleteListener;
      oldCache.statusListener = service.mapStatusListener;
      if ((oldCache != service.cacheMap) && (service.cacheMap != null)) {
        oldCache.merge(service.cacheMap);
      }
      service.cacheMap = oldCache;
      registerMap(service.currentFile,service.cacheMap);
      // getFileStreamPath resolves the name inside the app's private files directory; the delete
      // result is not used.
      File file = service.getFileStreamPath(fileNameToDelete);
      String path = file.getAbsolutePath();
      if(file.exists()){
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
          @Override
          public final void onComplete(boolean status){}
        }).execute(path);
      }
    }
    // Flagged so that loadAndMerge skips this name later, then dropped from the registry so the
    // merged map is reachable only under currentFile.
    markNotFound(service,fileNameToDelete);
    registerMap(fileNameToDelete,null);
    return true;
  }

  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * A plain LOADED is acted on only if the name is still currentFile, so a load that finishes
   * after a switch is dropped, though loadingFile is still cleared. With MERGE_AND_DELETE, a
   * missing file is recorded as not-found, and errors are ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent){
      String fileName;
      final String action = intent.getAction();
      if("com.alsario.dev41191.AudioCacheLoader.broadcast.LOADED".equals(action)){
        fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        if((fileName == null) || (fileName.length() <= 0)){ return; }
        if((intent.getBooleanExtra("com.alsario.dev41191.extra.MERGE_AND_DELETE",false))){
          // Marks the merged map as changed so the next saveIfChanged writes it out.
          if(mergeAndDelete(AudioCacheService.this,fileName)){
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
          }
        } else if((fileName.equals(currentFile))){
          // With mergeOld set, the loaded map registered under this name absorbs whatever the
          // current map held, then becomes cacheMap.
          setCurrentFile(fileName,true);
          if((fileName.equals(queuedFile))){
            queuedFile = "";
          }
          lastChangeTime = System.currentTimeMillis();
          broadcastLoaded(fileName);
          loadingFile = "";
        } else if(fileName.equals(loadingFile)){
          loadingFile = "";
        }
      } else if("com.alsario.dev41191.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
        fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        if((fileName == null) || !fileName.equals(loadingFile)){ return; }
        broadcastCancelled(fileName);
        loadingFile = "";
      } else if("com.alsario.dev41191.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
        fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        // Merge loads never set loadingFile, so a missing file is recorded rather than compared
        // with it; nothing is broadcast in that case.
        if((intent.getBooleanExtra("com.alsario.dev41191.extra.MERGE_AND_DELETE",false))){
          markNotFound(AudioCacheService.this,fileName);
        } else if((fileName == null) || !fileName.equals(loadingFile)){ return;
        } else {
          broadcastError();
          loadingFile = "";
        }
      } else if("com.alsario.dev41191.AudioCacheLoader.broadcast.ERROR".equals(action)){
        fileName =
                intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
        if((intent.getBooleanExtra("com.alsario.dev41191.extra.MERGE_AND_DELETE",false))){
          return;
        }
        if((fileName == null) || !fileName.equals(loadingFile)){ return; }
        broadcastError();
        loadingFile = "";
      }

    }
  }

  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Handles replies to the SET_DOWNLOADED requests sent for downloads that finished for another
   * cache file. SAVED fires the autoplay intent and broadcasts DOWNLOADED; CANCELLED and ERROR
   * only release the pending entry and its foreground count.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent){
      String key;
      final String action = intent.getAction();
      if("com.alsario.dev41191.AudioCacheUpdater.broadcast.SAVED".equals(action)){
        key = intent.getStringExtra("com.alsario.dev41191.extra.KEY");
        if((key == null) || (key.length() <= 0)){ return; }
        String path = intent.getStringExtra("com.alsario.dev41191.extra.PATH");
        if(intent.getBooleanExtra("com.alsario.dev41191.extra.AUTOPLAY", false)) {
          PendingIntent pendingIntent =
                  intent.getParcelableExtra("com.alsario.dev41191.extra.AUTOPLAY_INTENT");
          if (pendingIntent != null) {
            try {
              // A cancelled PendingIntent throws; the exception is swallowed so the download
              // result is still reported.
              pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
              // continue if there is a problem with autoplay
            }
          }
        }
        // The foreground count is lowered only for keys still pending, so a second reply for the
        // same key does not lower it twice.
        if(isPending(key)){
          removePending(key);
          broadcastDownloaded(key,path);
          decrementForeground();
        } else {
          broadcastDownloaded(key,path);
        }
      } else if("com.alsario.dev41191.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
        key = intent.getStringExtra("com.alsario.dev41191.extra.KEY");
        if((key == null) || (key.length() <= 0)){ return; }
        if(isPending(key)){
          removePending(key);
          decrementForeground();
        }
      } else if("com.alsario.dev41191.AudioCacheUpdater.broadcast.ERROR".equals(action)){
        key = intent.getStringExtra("com.alsario.dev41191.extra.KEY");
        if((key == null) || (key.length() <= 0)){ return; }
        if(isPending(key)){
          removePending(key);
          decrementForeground();
        }
      }
    }
  }

  private FileDownloaderReceiver downloaderReceiver;

  /**
   * Each action is handled only when the download was started for the current cache file or the
   * key is already in cacheMap. The if blocks are independent, but one action string matches at
   * most one of them.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context,Intent intent){

      final String action = intent.getAction();
      String key;
      String value;
      PendingIntent pendingIntent;
      int progress;
      int progressMax;
      boolean cancelForeground = false;

      String fileName =
              intent.getStringExtra("com.alsario.dev41191.extra.AUDIO_CACHE_FILENAME");
      // download stamps each request with currentFile at the time it starts, so after a switch
      // older downloads no longer match.
      boolean matchingFileName = fileName != null && fileName.equals(currentFile);

      if("com.alsario.dev41191.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        key = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
        if(key == null || key.length() <= 0){ return; }
        if(!matchingFileName && !cacheMap.hasItem(key)){ return; }
        value = intent.getStringExtra("com.alsario.dev41191.extra.TO_PATH");
        cacheMap.setStatus(key,CacheItemStatus.DOWNLOADING);
        // ArraySet keeps one entry per key, so marking an already pending download again changes
        // nothing.
        markPending(key);
        broadcastDownloading(key,value);
      }

      if("com.alsario.dev41191.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        key = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
        if(key == null || key.length() <= 0){ return; }
        if(matchingFileName || cacheMap.hasItem(key)){
          value = intent.getStringExtra("com.alsario.dev41191.extra.TO_PATH");
          // Complete is set before the status, so a listener reacting to DOWNLOADED already sees
          // the item as complete.
          cacheMap.setComplete(key,true);
          cacheMap.setStatus(key, CacheItemStatus.DOWNLOADED);
          if(intent.getBooleanExtra("com.alsario.dev41191.extra.AUTOPLAY", false)) {
            pendingIntent =
                    intent.getParcelableExtra("com.alsario.dev41191.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
                // continue if there is a problem with autoplay
              }
            }
          }
          // Read before removePending, which clears the membership that isPending tests.
          cancelForeground = matchingFileName || isPending(key);
          removePending(key);
          broadcastDownloaded(key,value);
          if(cancelForeground){ decrementForeground(); }
        }

        // Even when handled here, a download tagged with another cache file is forwarded to the
        // updater so that file records it; a null name makes broadcastSetDownloaded return early.
        if(!matchingFileName){
          value = intent.getStringExtra("com.alsario.dev41191.extra.TO_PATH");
          broadcastSetDownloaded(AudioCacheService.this,fileName,key,value,intent);
        }
      }

      if("com.alsario.dev41191.FileDownloader.broadcast.PROGRESS".equals(action)) {
        key = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
        if(key == null || key.length() <= 0){ return; }
        if(!matchingFileName && !cacheMap.hasItem(key)){ return; }
        // Both byte counts are cast to int for setProgress; a missing extra reads as 0.
        progress =
                (int)intent.getLongExtra("com.alsario.dev41191.extra.PROGRESS_BYTES", 0);
        progressMax =
                (int)intent.getLongExtra("com.alsario.dev41191.extra.TOTAL_BYTES", 0);
        value = intent.getStringExtra("com.alsario.dev41191.extra.TO_PATH");
        // Example: a TO_PATH of "/cache/audio/track1.mp3" is shown as "track1.mp3".
        String shortName = (value != null) ? getFileName(value) : "";
        Notification progressNotification =
                getNotificationBuilder()
                        .setContentText(shortName)
                        .setProgress(progressMax, progress, false)
                        .build();
        // Uses the same id as startForeground, so progress updates replace the foreground
        // notification in place.
        notificationManager.notify(R.id.audio_download_notification,
                progressNotification);
      }

      if("com.alsario.dev41191.FileDownloader.broadcast.CANCELLED".equals(action)) {
        key = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
        if(key == null || key.length() <= 0){ return; }
        if(!matchingFileName && !cacheMap.hasItem(key)){ return; }
        cacheMap.setStatus(key,CacheItemStatus.CANCELLED);
        // As with DOWNLOADED, whether to lower the foreground count is decided before the key
        // leaves the pending set.
        cancelForeground = matchingFileName || isPending(key);
        removePending(key);
        if(cancelForeground){ decrementForeground(); }
      }

      if("com.alsario.dev41191.FileDownloader.broadcast.ERROR".equals(action)) {
        key = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
        if(key == null || key.length() <= 0){ return; }
        if(!matchingFileName && !cacheMap.hasItem(key)){ return; }
        cacheMap.setStatus(key,CacheItemStatus.ERROR);
        value = intent.getStringExtra("com.alsario.dev41191.extra.ERROR_MESSAGE");
        cancelForeground = matchingFileName || isPending(key);
        // A non-empty message goes out as an ERROR broadcast naming the key in FILE; otherwise the
        // generic error with an empty FILE is sent.
        if(value != null && value.length() > 0){
          Intent errorIntent = new Intent();
          errorIntent.setAction("com.alsario.dev41191.AudioCache.broadcast.ERROR");
          errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
          errorIntent.putExtra("com.alsario.dev41191.extra.ERROR_MESSAGE", value);
          errorIntent.putExtra("com.alsario.dev41191.extra.FILE", key);
          broadcastManager.sendBroadcast(errorIntent);
        } else {
          broadcastError();
        }
        removePending(key);
        if(cancelForeground){ decrementForeground(); }
      }
    }
  }


  /**
   * Package-private and set in onCreate; every broadcast method and receiver registration goes
   * through it.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * The shared builder's content text and progress are overwritten by each caller before build, so
   * the latest call decides what is shown.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
              new NotificationCompat.Builder(getApplicationContext(),
                      notificationChannelId)
                      .setContentTitle(getString(R.string.status_downloading))
                      .setCategory(NotificationCompat.CATEGORY_SERVICE)
                      .setSmallIcon(android.R.drawable.stat_sys_download)
                      .setTicker("")
                      .setOnlyAlertOnce(true)
                      .setOngoing(true)
                      .setShowWhen(false);
    }
    return notificationBuilder;
  }


  /**
   * Created on first use and reset to null once empty; isPending treats null as empty.
   */
  private Set<String> pendingDownloads;

  /**
   * Set by download when a request is sent and again on DOWNLOADING; removed on every terminal
   * result.
   */
  private void markPending(String key){
    if(pendingDownloads == null){
      pendingDownloads = new android.support.v4.util.ArraySet<String>();
    }
    pendingDownloads.add(key);
  }

  private void removePending(String key){
    if(pendingDownloads != null){
      pendingDownloads.remove(key);
      if(pendingDownloads.isEmpty()){ pendingDownloads = null; }
    }
  }

  /**
   * Clamped at zero; when the last download ends, changed entries are saved and the notification
   * is removed by stopForeground(true).
   */
  private void decrementForeground(){
    foregroundCount--;
    if(foregroundCount <= 0){
      foregroundCount = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }

  /**
   * Safe to call with a null key or before any download has been marked.
   */
  final boolean isPending(String key){
    return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
  }

  @Override
  public boolean onUnbind(Intent intent){
    // Returning true makes Android call onRebind instead of onBind when clients bind again later.
    return true;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent){
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId){
    // Dispatches on the action; START and SET_ITEM only start the service. START_NOT_STICKY means
    // the system does not recreate the service after killing it.
    String action = intent.getAction();
    String fileName;
    if (action.equals("com.alsario.dev41191.AudioCache.action.START")) {
    } else if (action.equals("com.alsario.dev41191.AudioCache.action.SAVE_CACHE")) {
      // An empty name falls back to currentFile; if both are empty, startSave ignores the request.
      fileName = intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
      if ((fileName == null) || (fileName.length() == 0)) {
        if((currentFile != null) && (currentFile.length() > 0)){
          fileName = currentFile;
        }
      }
      // with ONLY_IF_CHANGED, skip the save unless something changed since the last one
      if(intent.getBooleanExtra("com.alsario.dev41191.extra.ONLY_IF_CHANGED", false) &&
              !hasUnsavedChanges()){
        // save was requested, but nothing changed
      } else {
        saveCacheToFile(fileName);
      }
    } else if (action.equals("com.alsario.dev41191.AudioCache.action.LOAD_CACHE")) {
      // Same fallback as SAVE_CACHE; an empty result is ignored by startLoad.
      fileName = intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
      if((fileName == null) || (fileName.length() == 0)) {
        if((currentFile != null) && (currentFile.length() > 0)) {
          fileName = currentFile;
        }
      }
      startLoad(fileName);
    } else if (action.equals("com.alsario.dev41191.AudioCache.action.SET_ITEM")) {
      // do nothing
    } else if(action.equals("com.alsario.dev41191.AudioCache.action.DOWNLOAD")) {
      String fileUri;
      PendingIntent pendingIntent;
      boolean isAutoplay = false;
      // The autoplay intent is passed on unchanged and only fired once the download completes.
      fileUri = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
      isAutoplay = intent.getBooleanExtra("com.alsario.dev41191.extra.AUTOPLAY", false);
      pendingIntent =
              intent.getParcelableExtra("com.alsario.dev41191.extra.AUTOPLAY_INTENT");
      download(fileUri,
              intent.getBooleanExtra("com.alsario.dev41191.extra.OVERWRITE",false), isAutoplay,
              pendingIntent);
    } else if(action.equals("com.alsario.dev41191.AudioCache.action.DELETE")) {
      String fileUri;
      fileUri = intent.getStringExtra("com.alsario.dev41191.extra.FROM_URI");
      // deleteCacheFile removes only files already marked downloaded.
      deleteCacheFile(fileUri);
    }
    return START_NOT_STICKY;
  }

  // SAVER

  private void saveCacheToFile(String fileName){
    // Always saves the live cacheMap, whatever name is passed.
    startSave(fileName,cacheMap);
  }

  // AudioCache Interface

  @Override
  public final void setItemSize(String key,int size){
    // The setters drop the update when no map is held.
    if(cacheMap != null){ cacheMap.setSize(key,size); }
  }

  @Override
  public final void setItemState (String key,int state,CacheItemStatus status){
    if(cacheMap != null){ cacheMap.setState(key,state,status); }
  }

  @Override
  public final void setItemStatus(String key,CacheItemStatus status) {
    if(cacheMap != null){ cacheMap.setStatus(key,status); }
  }

  @Override
  public final void setItemComplete(String key,boolean status) {
    if(cacheMap != null){ cacheMap.setComplete(key,status); }
  }

  @Override
  public final void switchCurrentFile(String fileName){
    // Example: with currentFile "a", switching to "b" registers and saves "a", then
    // setCurrentFile("b", false) reuses a registered "b" map unmerged or starts a fresh map and
    // loads "b".
    if(fileName.length() <= 0 ){ return; }
    if(cacheMap != null){
      if(fileName.equals(currentFile)){ return; } // no-op
      // cache current (if loaded)
      if((currentFile != null) && (currentFile.length() > 0)){
        registerMap(currentFile,cacheMap);
        saveCacheToFile(currentFile);
      } else {
        // Nothing named yet, so the map in memory is kept and adopted under the new name.
        setCurrentFile(fileName,true);
        return;
      }
    }
    setCurrentFile(fileName,false);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file on disk, or a
   * download was sent; false for an empty URI, no map, or no network.
   */
  @Override
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                          PendingIntent pendingIntent) {
    if(isPending(fromUri)) {
      return true;
    }
    if((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)){
      // A URI marked downloaded whose file has gone falls through and is downloaded again.
      if(!overwrite && cacheMap.isDownloaded(fromUri)){
        String cachedPath = cacheMap.getPath(fromUri);
        if(new File(cachedPath).exists()){
          cacheMap.setStatus(fromUri, CacheItemStatus.READY);
          broadcastAlreadyInCache(fromUri, cachedPath);
          return true;
        }
      }
      if(NetworkUtil.isAvailable()) {
        cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);
        // The cache directory is created before a path inside it is handed to the downloader.
        new File(cacheMap.getDirectory()).mkdirs();
        // The generated path is stored in the map first, and the intent reads it back through
        // getPath.
        String toPath = cacheMap.generatePath(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.alsario.dev41191.extra.FROM_URI", fromUri);
        intent.putExtra("com.alsario.dev41191.extra.TO_PATH", cacheMap.getPath(fromUri));
        intent.putExtra("com.alsario.dev41191.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.alsario.dev41191.extra.AUTOPLAY", autoplay);
        // Tags the request with the current cache file; the downloader receiver compares this
        // against currentFile to decide whether the result is ours.
        intent.putExtra("com.alsario.dev41191.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.alsario.dev41191.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
          intent.putExtra("com.alsario.dev41191.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.alsario.dev41191.extra.OVERWRITE", false);
        // Responses typed text/html are listed as unacceptable for an audio download.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.alsario.dev41191.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        // Shown right away; download progress fills in the file name later
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
        startService(intent);
        // Marked pending so a repeat call for the same URI returns early instead of starting a
        // second download.
        markPending(fromUri);
        return true;
      }
    }
    return false;
  }

  /** Downloads a file in the background with default parameters
   *
   * @param fromUri The file to download
   *
   * @return true if the file is already cached or a download was queued.
   */
  public final boolean downloadSimple(String fromUri){
    // No overwrite, no autoplay and no callback intent.
    return download(fromUri, false, false, null);
  }

  public final void cancelDownload(String fromUri) {
    // Only queued or running downloads can be cancelled
    if(cacheMap != null){
      if((fromUri != null) && (fromUri.length() > 0)){
        // Only QUEUED or DOWNLOADING items get a CANCEL request; the outcome comes back as a
        // CANCELLED broadcast to FileDownloaderReceiver.
        CacheItemStatus status = cacheMap.getStatus(fromUri);
        if((status == CacheItemStatus.QUEUED) ||
                (status == CacheItemStatus.DOWNLOADING)) {
          Intent intent = new Intent("com.alsario.dev41191.FileDownloader.action.CANCEL", null,
                  getApplicationContext(), FileDownloader.class);
          intent.putExtra("com.alsario.dev41191.extra.FROM_URI", fromUri);
          intent.putExtra("com.alsario.dev41191.extra.TIMESTAMP", System.currentTimeMillis());
          intent.putExtra("com.alsario.dev41191.extra.AUDIO_CACHE_FILENAME", currentFile);
          startService(intent);
        }
      }
    }
  }

  @Override
  public final String getCacheDirectory(){
    if(cacheMap != null){
      return cacheMap.getDirectory();
    }
    return "";
  }

  public final boolean deleteCacheFile(final String fromUri){
    // Returns true whenever the item is marked downloaded and the network is available, even when
    // the path is empty and nothing is deleted.
    if((fromUri != null) && (fromUri.length() > 0)) { // if NOT empty and
      if((cacheMap != null) && NetworkUtil.isAvailable()){
        // file is cached and
        if(cacheMap.isDownloaded(fromUri)) {
          final String toPath  = cacheMap.getPath(fromUri);
          if((toPath != null) && (toPath.length() > 0)){
            if(new File(toPath).exists()){
              FileDeleteTask fileDeleteTask =
                      new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        // Runs when the delete task ends; on success the item is reset to not
                        // complete with status READY and DELETED is broadcast.
                        @Override
                        public final void onComplete(boolean status){
                          if(status){
                            cacheMap.setComplete(fromUri,false);
                            cacheMap.setStatus(fromUri,CacheItemStatus.READY);
                            broadcastDeleted(fromUri,toPath);
                          } else {
                            broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
                          }
                        }
                      });
              fileDeleteTask.execute(toPath);
            } else {
              // The file is already gone, so the item is reset without a DELETED broadcast.
              cacheMap.setComplete(fromUri,false);
              cacheMap.setStatus(fromUri,CacheItemStatus.READY);
            }
          }
          // delete was requested and accepted for processing
          return true;
        }
      }
    }
    return false;
  }

  public final CacheItem getItem (String key){
    if(cacheMap != null){
      return cacheMap.getItem(key);
    } else {
      // An empty item stands in when no map is held, so callers need no null check.
      return CacheItem.empty();
    }
  }

  @Override
  public final boolean hasItem(String key){
    if(cacheMap != null){
      return cacheMap.hasItem(key);
    }
    return false;
  }

  @Override
  public final boolean isDownloaded(String key){
    if(cacheMap != null){
      return cacheMap.isDownloaded(key);
    }
    return false;
  }

  @Override
  public final String getPath(String key){
    if(cacheMap != null){
      return cacheMap.getPath(key);
    }
    return "";
  }

  @Override
  public final String getKey(String uri){
    if(cacheMap != null){
      return cacheMap.getKey(uri);
    }
    return "";
  }

  // Broadcast
  final void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // FILE is sent as an empty string rather than left out, so receivers reading it get no null
    // for generic errors.
    intent.putExtra("com.alsario.dev41191.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }


  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }


  final void broadcastStatusChange(String key,CacheItemStatus status){
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status travels as its enum name, so receivers rebuild it with CacheItemStatus.valueOf.
    intent.putExtra("com.alsario.dev41191.extra.STATUS", status.name());
    intent.putExtra("com.alsario.dev41191.extra.FILE",key);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloading(String fromUri,String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FROM_URI", fromUri);
    intent.putExtra("com.alsario.dev41191.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri,String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FROM_URI", fromUri);
    intent.putExtra("com.alsario.dev41191.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri,String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FROM_URI", fromUri);
    intent.putExtra("com.alsario.dev41191.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastErrorMessage(String fromUri,String errorMessage){
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.alsario.dev41191.extra.FILE",fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastAlreadyInCache(String fromUri,String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.alsario.dev41191.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.alsario.dev41191.extra.FROM_URI", fromUri);
    intent.putExtra("com.alsario.dev41191.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public final void loadAndMerge(String fileName){
    if(fileName.length() > 0){
      boolean notFound = false;

      if((fileName != null) && (fileName.length() > 0)){
        SharedPreferences prefs = getSharedPreferences("AudioCacheService",MODE_PRIVATE);
        if(prefs != null){
          // The flag key is "notfound_" followed by the file name, the same key markNotFound
          // writes.
          notFound = prefs.getBoolean("notfound_".concat(String.valueOf(fileName)),false);
        }
      }

      if(!notFound && !fileName.equals(currentFile)){
        Intent intent = new Intent(this,AudioCacheLoader.class);
        intent.putExtra("com.alsario.dev41191.extra.FILENAME", fileName);
        intent.putExtra("com.alsario.dev41191.extra.MERGE_AND_DELETE",true);
        startService(intent);
      }
    }
  }

  /**
   * Static so the static mergeAndDelete can call it with the service as context. apply writes in
   * the background, and this class never clears the flag, so the name stays skipped across
   * restarts.
   */
  private static void markNotFound(Context context, String fileName) {
    if((fileName != null) && (fileName.length() > 0)){
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
      if(prefs != null){
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null){
          editor.putBoolean("notfound_".concat(String.valueOf(fileName)),true);
          editor.apply();
        }
      }
    }
  }

}
