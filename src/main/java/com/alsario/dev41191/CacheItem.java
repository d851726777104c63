package com.alsario.dev41191;

/**
 * One cached URI: where its file is, how far its download got and whether the file is complete.
 */
public class CacheItem {

  public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

  public String key;
  public String path = "";
  public int size;
  public int state;
  public CacheItemStatus status = CacheItemStatus.READY;
  public boolean complete;

  CacheItem(String key){
    this.key = key;
  }

  /**
   * An item for no key, given where there is no item to return.
   */
  public static CacheItem empty(){
    return new CacheItem("");
  }
}
