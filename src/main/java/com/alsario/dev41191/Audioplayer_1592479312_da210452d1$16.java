package com.alsario.dev41191;

/**
 * The item is captured at construction, so the callback applies to the item that was requested,
 * not to whatever is selected later.
 */
final class Audioplayer_1592479312_da210452d1$16 implements TrackInfoLoader.TrackLoadListener {
   final Audioplayer_1592479312_da210452d1 this$0;
   final AudioItem val$item;

   Audioplayer_1592479312_da210452d1$16(Audioplayer_1592479312_da210452d1 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(TrackInfo info) {
      Audioplayer_1592479312_da210452d1.access$3300(this.this$0, this.val$item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message. Any other code is ignored.
      if(code == -3 || code == -1) {
         this.this$0.trackErrorMessage = message;
      }

   }
}
