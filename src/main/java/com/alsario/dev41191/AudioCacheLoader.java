package com.alsario.dev41191;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files directory into a map and registers it with
 * AudioCacheService before broadcasting LOADED; FILE_NOT_FOUND and ERROR otherwise. Each broadcast
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader(){
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if(intent == null){ return; }
    String fileName = intent.getStringExtra("com.alsario.dev41191.extra.FILENAME");
    String result;
    try {
      AudioCacheService.registerMap(fileName,AudioCacheMap.load(this,fileName));
      result = "LOADED";
    } catch(FileNotFoundException e){
      result = "FILE_NOT_FOUND";
    } catch(IOException e){
      e.printStackTrace();
      result = "ERROR";
    }
    Intent broadcast = new Intent("com.alsario.dev41191.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.alsario.dev41191.extra.FILENAME",fileName);
    broadcast.putExtra("com.alsario.dev41191.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.alsario.dev41191.extra.MERGE_AND_DELETE",false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
