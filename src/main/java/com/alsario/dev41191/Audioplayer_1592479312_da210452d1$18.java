package com.alsario.dev41191;

/**
 * Shows the info dialog with only the item's title and file. The artist, album, genre and notes
 * fields are blanked.
 */
final class Audioplayer_1592479312_da210452d1$18 implements Runnable {
   final Audioplayer_1592479312_da210452d1 this$0;
   final AudioItem val$item;

   Audioplayer_1592479312_da210452d1$18(Audioplayer_1592479312_da210452d1 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   public final void run() {
      this.this$0.removeDialog(3);
      Audioplayer_1592479312_da210452d1.access$5300(this.this$0);
      // Unlike the details callback, access$5500 runs here before the fields are filled and before
      // showingInfo is set.
      Audioplayer_1592479312_da210452d1.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
      this.this$0.infoNotes = "";
      this.this$0.infoFile = this.val$item.file;
      Audioplayer_1592479312_da210452d1.access$5100(this.this$0);
      this.this$0.showingInfo = true;
      this.this$0.showDialog(2);
   }
}
