package com.alsario.dev41191;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. AudioCacheService hands it the application context when it
 * is created.
 */
public final class NetworkUtil {

  private static Context appContext;

  private NetworkUtil(){}

  static void init(Context context){
    appContext = context.getApplicationContext();
  }

  public static boolean isAvailable(){
    if(appContext == null){ return false; }
    ConnectivityManager connectivityManager =
            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    return (info != null) && info.isConnected();
  }
}
