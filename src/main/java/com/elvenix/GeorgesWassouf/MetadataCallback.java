package com.elvenix.GeorgesWassouf;

/**
 * Callback that shows the track info once the metadata is loaded.
 *
 */
final class MetadataCallback implements MetadataTask.DataCallback {
	
	private final AudioItem audioItem;
	private final Audio282559 audio282559;
	
	MetadataCallback(Audio282559 audio282559, AudioItem audioItem) {
		this.audio282559 = audio282559;
		this.audioItem = audioItem;
 	}
	
	@Override
	public final void onResult(LoadResult result) {
		audio282559.showTrackInfoDialog(audioItem, result);
	}

	@Override
	public final void onError(String contents, int loadResult) {
		final Audio282559 a = audio282559;
		// keep the contents only for these result codes
		switch (loadResult) {
		// Only results -3 and -1 store the contents in lastBadHtml; any other code leaves it
		// unchanged and does nothing else.
		case -3:
		case -1:
			a.lastBadHtml = contents;
			return;
		}
	}
}
