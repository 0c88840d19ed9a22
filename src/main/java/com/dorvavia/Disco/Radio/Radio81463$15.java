package com.dorvavia.Disco.Radio;

final class Radio81463$15 implements MetadataFetchTask.ResultListener {

	Radio81463$15(Radio81463 roboto, AudioItem audioItem) {
		this$0 = roboto;
		_audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this$0.updateAudioItemDetails(_audioItem, streamInfo);
	}
	
	@Override
	public final void onResult(String fullTrackString, int resultType) {
		// Only the -3 and -1 results keep the returned track string
		if (resultType != -3 && resultType != -1) {
			return;
		}
		this$0.lastTrackString = fullTrackString;
	}

	final Radio81463 this$0;
	final AudioItem _audioItem;
}
