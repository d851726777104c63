/*
 * Runs each request on the IntentService's single worker thread, in the order they arrive. A
 * cancel takes two paths. First, onStartCommand on the main thread adds its URI to the shared
 * cancelled set at once. Then onHandleIntent, on the worker thread, either drops a still-queued
 * download or stops the running copy loop between chunks. Every outcome is sent through broadcast,
 * which needs broadcastManager from onCreate.
 */
package com.alsario.dev41191;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports by local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry the request's
 * extras. FileDownloader.action.CANCEL with a FROM_URI is taken in onStartCommand, so it reaches
 * the running download or a queued one; the partial file is deleted.
 */
public class FileDownloader extends IntentService {

  private static final String ACTION_CANCEL = "com.alsario.dev41191.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.alsario.dev41191.FileDownloader.broadcast.";
  private static final String EXTRA = "com.alsario.dev41191.extra.";

  /**
   * Concurrent set because the main thread adds URIs in onStartCommand while the worker thread
   * removes them. Each entry is one pending cancel, used up by the first removal.
   */
  private final Set<String> cancelled =
          Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
  private LocalBroadcastManager broadcastManager;

  public FileDownloader(){
    super("FileDownloader");
  }

  @Override
  public void onCreate(){
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent,int flags,int startId){
    // This runs before the intent is queued, so the mark is set even while an earlier download is
    // still in its copy loop.
    if((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      if(fromUri != null){ cancelled.add(fromUri); }
    }
    return super.onStartCommand(intent,flags,startId);
  }

  @Override
  protected void onHandleIntent(Intent intent){
    if(intent == null){ return; }
    String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
    // The cancel intent also reaches this queue; removing its URI clears a mark that no download
    // used up.
    if(ACTION_CANCEL.equals(intent.getAction())){
      // The download it cancels was queued ahead of it, so it has been handled by now.
      if(fromUri != null){ cancelled.remove(fromUri); }
      return;
    }
    // A download cancelled while still queued ends here with CANCELLED, before any connection is
    // opened or file written.
    if((fromUri != null) && cancelled.remove(fromUri)){
      broadcast(intent,"CANCELLED");
      return;
    }
    File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if(accept != null){ connection.setRequestProperty("Accept",accept); }
      int code = connection.getResponseCode();
      // Only 2xx counts as success; for example, 304 or 404 becomes an IOException and so an ERROR
      // broadcast.
      if((code < 200) || (code >= 300)){
        throw new IOException("HTTP " + code + " for " + fromUri);
      }
      String type = connection.getContentType();
      // "Audio/MPEG; charset=x" becomes "audio/mpeg", so a match needs lowercase
      // UNACCEPTABLE_MIME_TYPES entries without parameters.
      type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
      ArrayList<String> unacceptable =
              intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if((unacceptable != null) && unacceptable.contains(type)){
        throw new IOException("Unacceptable MIME type " + type + " for " + fromUri);
      }
      // This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
      long total = connection.getContentLength();
      broadcast(intent,"DOWNLOADING");
      boolean stopped = false;
      try(InputStream in = connection.getInputStream();
          OutputStream out = new FileOutputStream(file)){
        byte[] buffer = new byte[65536];
        long done = 0;
        int count;
        while((count = in.read(buffer)) > 0){
          // The check comes after a read and before the write, so a cancelled chunk is never
          // written.
          if(cancelled.remove(fromUri)){
            stopped = true;
            break;
          }
          out.write(buffer,0,count);
          done += count;
          // A copy keeps the progress extras off the request, which the later broadcasts reuse.
          broadcast(new Intent(intent)
                  .putExtra(EXTRA + "PROGRESS_BYTES",done)
                  .putExtra(EXTRA + "TOTAL_BYTES",total),"PROGRESS");
        }
      }
      if(stopped){
        file.delete();
        broadcast(intent,"CANCELLED");
      } else {
        broadcast(intent,"DOWNLOADED");
      }
    } catch(IOException e){
      // The file is deleted on any IOException, even one raised before it was opened.
      file.delete();
      broadcast(new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE",e.getMessage()),"ERROR");
    } finally {
      if(connection != null){ connection.disconnect(); }
    }
  }

  /** Sends the event with every extra of the request. */
  private void broadcast(Intent request,String event){
    Intent intent = new Intent(BROADCAST + event);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copying every request extra lets listeners tell downloads apart by FROM_URI.
    intent.putExtras(request);
    broadcastManager.sendBroadcast(intent);
  }
}
