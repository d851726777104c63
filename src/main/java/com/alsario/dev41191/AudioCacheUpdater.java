package com.alsario.dev41191;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alsario.dev41191.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * action.SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME:
 * in the map registered under that name, else in the file itself, and saves the file. It then
 * broadcasts SAVED, or ERROR, with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater(){
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate(){
    super.onCreate();
    // AudioCacheService starts it with startForegroundService.
    startForeground(R.id.audio_cache_updater_notification,
            AudioCacheSaver.foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if((intent == null) ||
            !"com.alsario.dev41191.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())){
      return;
    }
    String fileName = intent.getStringExtra("com.alsario.dev41191.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.alsario.dev41191.extra.KEY");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(fileName);
      if(map == null){
        try {
          map = AudioCacheMap.load(this,fileName);
        } catch(FileNotFoundException e){
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
        }
      }
      map.setPath(key,intent.getStringExtra("com.alsario.dev41191.extra.PATH"));
      map.setComplete(key,true);
      map.setStatus(key,CacheItemStatus.DOWNLOADED);
      map.save(this,fileName);
    } catch(IOException e){
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.alsario.dev41191.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
