package com.alsario.dev41191;

import android.app.PendingIntent;

import com.alsario.dev41191.CacheItem.CacheItemStatus;

/**
 * The audio cache as its clients see it. AudioCacheService implements it, and a client bound to
 * the service gets it from the service's LocalBinder.
 */
public interface AudioCache {

  /**
   * Told of every status change of a cached item.
   */
  interface AudioCacheListener {
    void onStatusChanged(String key,CacheItemStatus status);
  }

  void setItemSize(String key,int size);

  void setItemState(String key,int state,CacheItemStatus status);

  void setItemStatus(String key,CacheItemStatus status);

  void setItemComplete(String key,boolean status);

  void switchCurrentFile(String fileName);

  void loadAndMerge(String fileName);

  boolean download(String fromUri,boolean overwrite,boolean autoplay,PendingIntent pendingIntent);

  void cancelDownload(String fromUri);

  boolean deleteCacheFile(String fromUri);

  String getCacheDirectory();

  CacheItem getItem(String key);

  boolean hasItem(String key);

  boolean isDownloaded(String key);

  String getPath(String key);

  String getKey(String uri);
}
