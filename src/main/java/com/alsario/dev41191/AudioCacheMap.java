package com.alsario.dev41191;

import android.content.Context;
import android.net.Uri;

import com.alsario.dev41191.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by key (the source URI), at most maxSize of them. Past that the least recently
 * used item is dropped, its file deleted and the result reported to deleteListener. Status changes
 * go to statusListener. A map is kept in a file of the app's files directory as a JSON array, one
 * object an item; AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater all go through save and
 * load.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String key,String value,boolean result);
  }

  /**
   * Shared and holding nothing: its size is 0, so an item put in it is dropped at once.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

  public volatile AudioCache.AudioCacheListener statusListener;
  public volatile DeleteListener deleteListener;

  private final LinkedHashMap<String,CacheItem> items;

  public AudioCacheMap(final int maxSize,DeleteListener deleteListener){
    this.deleteListener = deleteListener;
    items = new LinkedHashMap<String,CacheItem>(16,0.75f,true){
      @Override
      protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest){
        if(size() <= maxSize){ return false; }
        deleteFile(eldest.getValue());
        return true;
      }
    };
  }

  private void deleteFile(final CacheItem item){
    if(item.path.length() <= 0){ return; }
    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
      @Override
      public void onComplete(boolean status){
        DeleteListener listener = deleteListener;
        if(listener != null){ listener.onDeleted(item.key,item.path,status); }
      }
    }).execute(item.path);
  }

  /** The item for the key, made READY if there was none. */
  private CacheItem item(String key){
    CacheItem item = items.get(key);
    if(item == null){
      item = new CacheItem(key);
      items.put(key,item);
    }
    return item;
  }

  /**
   * Takes in the other map's items; where both hold a key, the other map's item wins.
   */
  public void merge(AudioCacheMap other){
    Map<String,CacheItem> copy;
    synchronized(other){ copy = new LinkedHashMap<>(other.items); }
    synchronized(this){ items.putAll(copy); }
  }

  public void setStatus(String key,CacheItemStatus status){
    synchronized(this){
      CacheItem item = item(key);
      if(item.status == status){ return; }
      item.status = status;
    }
    AudioCache.AudioCacheListener listener = statusListener;
    if(listener != null){ listener.onStatusChanged(key,status); }
  }

  public synchronized CacheItemStatus getStatus(String key){
    CacheItem item = items.get(key);
    return (item != null) ? item.status : CacheItemStatus.READY;
  }

  public void setState(String key,int state,CacheItemStatus status){
    synchronized(this){ item(key).state = state; }
    setStatus(key,status);
  }

  public synchronized void setSize(String key,int size){
    item(key).size = size;
  }

  public synchronized void setComplete(String key,boolean complete){
    item(key).complete = complete;
  }

  public synchronized void setPath(String key,String path){
    item(key).path = (path != null) ? path : "";
  }

  public synchronized boolean isDownloaded(String key){
    CacheItem item = items.get(key);
    return (item != null) && item.complete;
  }

  public synchronized boolean hasItem(String key){
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem(String key){
    CacheItem item = items.get(key);
    return (item != null) ? item : CacheItem.empty();
  }

  public synchronized String getPath(String key){
    CacheItem item = items.get(key);
    return (item != null) ? item.path : "";
  }

  /**
   * The key of the item whose key or cached file is the given URI, or "" for none.
   */
  public synchronized String getKey(String uri){
    if(items.containsKey(uri)){ return uri; }
    for(CacheItem item : items.values()){
      if(item.path.length() > 0 && item.path.equals(uri)){ return item.key; }
    }
    return "";
  }

  /**
   * The cache directory: "audio" in the app's cache directory, where Android points
   * java.io.tmpdir.
   */
  public String getDirectory(){
    return new File(System.getProperty("java.io.tmpdir"),"audio").getPath();
  }

  /**
   * A new file in getDirectory() for the URI, named after its last path segment.
   */
  public String generatePath(String uri){
    String name = Uri.parse(uri).getLastPathSegment();
    name = UUID.randomUUID().toString() + ((name != null) ? "-" + name : "");
    return new File(getDirectory(),name).getPath();
  }

  public void save(Context context,String fileName) throws IOException {
    JSONArray array = new JSONArray();
    try {
      synchronized(this){
        for(CacheItem item : items.values()){
          array.put(new JSONObject()
                  .put("key",item.key)
                  .put("path",item.path)
                  .put("size",item.size)
                  .put("state",item.state)
                  .put("status",item.status.name())
                  .put("complete",item.complete));
        }
      }
    } catch(JSONException e){
      throw new IOException(e);
    }
    try(OutputStream out = context.openFileOutput(fileName,Context.MODE_PRIVATE)){
      out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Reads a map written by save; a missing file throws FileNotFoundException, one that can't be
   * read or parsed another IOException.
   */
  public static AudioCacheMap load(Context context,String fileName) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    try(InputStream in = context.openFileInput(fileName)){
      byte[] chunk = new byte[8192];
      int count;
      while((count = in.read(chunk)) > 0){ buffer.write(chunk,0,count); }
    }
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
    try {
      JSONArray array = new JSONArray(buffer.toString("UTF-8"));
      for(int i = 0; i < array.length(); i++){
        JSONObject object = array.getJSONObject(i);
        CacheItem item = new CacheItem(object.getString("key"));
        item.path = object.getString("path");
        item.size = object.getInt("size");
        item.state = object.getInt("state");
        item.status = CacheItemStatus.valueOf(object.getString("status"));
        item.complete = object.getBoolean("complete");
        map.items.put(item.key,item);
      }
    } catch(JSONException | IllegalArgumentException e){
      throw new IOException(e);
    }
    return map;
  }
}
