/*
 * Result listener for a metadata fetch on one AudioItem. A result is handed to the radio's
 * showTrackInfo, while an error with code -3 or -1 keeps the HTML in radio.lastBadHtml and any
 * other code is ignored.
 */
package com.dorvavia.Disco.Radio;

final class Radio101871$15 implements MetadataFetchTask.ResultListener {
   Radio101871$15(Radio101871 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   private final Radio101871 radio;
   private final AudioItem item;

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.radio.showTrackInfo(item, info);
   }

   @Override
   public final void onError(String html, int code) {
      switch (code) {
      case -3:
      case -1:
         radio.lastBadHtml = html;
      default:
      }
   }
}
