package com.alsario.dev41191;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getMap) to that file in the app's
 * files directory, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver(){
    super("AudioCacheSaver");
  }

  /**
   * The notification of a cache service started in the foreground, on the channel that
   * AudioCacheService creates.
   */
  static Notification foregroundNotification(Context context){
    return new NotificationCompat.Builder(context,"audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .build();
  }

  @Override
  public void onCreate(){
    super.onCreate();
    // AudioCacheService starts it with startForegroundService.
    startForeground(R.id.audio_cache_saver_notification,foregroundNotification(this));
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if(intent == null){ return; }
    String fileName = intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getMap(fileName);
    String result = "ERROR";
    if(map != null){
      try {
        map.save(this,fileName);
        result = "SAVED";
      } catch(IOException e){
        e.printStackTrace();
      }
    }
    Intent broadcast = new Intent("com.alsario.dev41191.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.alsario.dev41191.extra.FILENAME",fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
