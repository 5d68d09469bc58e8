/*
 * Passes the outcome of a metadata task for one audio item to the Audio282546 instance: a result
 * is handed to showTrackInfo with that item, and an error may set lastHtml.
 */
package com.elvenix.GeorgesWassouf;

final class AudioItemCallback implements MetadataTask.DataCallback {
	private final Audio282546 outer;
	private final AudioItem item;

	AudioItemCallback(final Audio282546 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final LoadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int status) {
		// Only the string reported with status -3 or -1 is remembered.
		if ((status == -3)
				|| (status == -1)) {
			outer.lastHtml = url;
		}
	}
}
