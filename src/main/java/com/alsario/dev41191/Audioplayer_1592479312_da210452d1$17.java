package com.alsario.dev41191;

/**
 * Fills the info fields from the loaded details and then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1592479312_da210452d1$17 implements TrackDetailsListener {
   final Audioplayer_1592479312_da210452d1 this$0;
   final AudioItem val$item;

   Audioplayer_1592479312_da210452d1$17(Audioplayer_1592479312_da210452d1 activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onDetails(TrackDetails details) {
      this.this$0.removeDialog(3);
      Audioplayer_1592479312_da210452d1.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$item.title;
      // With null details, artist, album and genre become empty strings rather than null. Notes
      // are always cleared.
      if(details != null) {
         this.this$0.infoArtist = details.artist;
         this.this$0.infoAlbum = details.album;
         this.this$0.infoGenre = details.genre;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoGenre = "";
      }

      this.this$0.infoNotes = "";
      this.this$0.infoFile = this.val$item.file;
      Audioplayer_1592479312_da210452d1.access$5100(this.this$0);
      // showingInfo is set before access$5500 runs and before the dialog is shown.
      this.this$0.showingInfo = true;
      Audioplayer_1592479312_da210452d1.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
