package com.elvenix.GeorgesWassouf;

/**
 * Callback that shows the track info once the metadata is loaded.
 *
 */
final class MetadataCallback implements MetadataTask.DataCallback {
	
	private final AudioItem audioItem;
	private final Audio282559 owner;
	
	MetadataCallback(Audio282559 owner, AudioItem audioItem) {
		this.owner = owner;
		this.audioItem = audioItem;
 	}
	
	@Override
	public final void onResult(LoadResult result) {
		owner.showTrackInfoDialog(audioItem, result);
	}

	@Override
	public final void onError(String contents, int loadResult) {
		// keep the contents only for these result codes
		switch (loadResult) {
		// Only results -3 and -1 store the contents in lastBadHtml; any other code leaves it
		// unchanged and does nothing else.
		case -3:
		case -1:
			owner.lastBadHtml = contents;
			return;
		}
	}
}
