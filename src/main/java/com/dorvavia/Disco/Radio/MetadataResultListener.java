package com.dorvavia.Disco.Radio;

 /**
  * Forwards metadata results for one AudioItem to its Radio165042 owner.
  */
 final class MetadataResultListener implements MetadataFetchTask.ResultListener {
        
        private final AudioItem item;
        private final Radio165042 owner;

        MetadataResultListener(Radio165042 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(
                ShoutcastInfo result) {
            Radio165042.access$3100(owner, item, result);
        }

        @Override
        public final void onError(String html, int message) {
            switch (message) {
	            // Only codes -3 and -1 keep the HTML in owner.lastBadHtml; every other code is
	            // dropped.
	            case -3:
	            case -1:
	            	// Keep the page that could not be handled.
	            	owner.lastBadHtml = html;
	            	break;
	            default:
	            	break;
            }
        }
    }
