package com.dorvavia.Disco.Radio;

/**
 * Passes a metadata result on to the radio activity, and keeps the page text from some errors.
 */
final class Radio165045$15 implements MetadataFetchTask.ResultListener {
    final Radio165045 radio;
    final AudioItem item;

    Radio165045$15(Radio165045 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
      Radio165045.access$3100(radio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
      switch (errorCode) {
        // Only codes -3 and -1 store the html; other codes keep the previously stored value.
        case -3:
        case -1:
          radio.lastBadHtml = html;
          break;
        case -2:
        default:
          // don't cache html in these cases
          break;
      }
    }

  }
