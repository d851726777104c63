package com.alsario.dev41191;

import android.widget.Toast;

/**
 * Replaces dialog 3 with an error toast.
 */
final class Audioplayer_1592479312_da210452d1$19 implements Runnable {
   final Audioplayer_1592479312_da210452d1 this$0;

   Audioplayer_1592479312_da210452d1$19(Audioplayer_1592479312_da210452d1 activity) {
      this.this$0 = activity;
   }

   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
