package com.dorvavia.Disco.Radio;

final class AudioItemCallback implements StreamInfoTask.ResultListener {
	final Radio252634 parent;
	final AudioItem item;
	
	AudioItemCallback(Radio252634 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		parent.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String objectId, int errorCode) {
		// Only codes -3 and -1 record the object id. Other errors are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			parent.lastFailedUrl = objectId;
			break;
		}
	}
}
