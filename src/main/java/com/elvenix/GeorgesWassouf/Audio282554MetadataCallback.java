/*
 * Bound to one item and its Audio282554 activity. A load result is forwarded to showTrackInfo for
 * that item. A failure may store the reported string in lastBadUrl, where a later qualifying
 * failure replaces it, and other statuses leave it as it was.
 */
package com.elvenix.GeorgesWassouf;

/**
 * Same as AudioItemCallback but for Audio282554; an error only records the reported string in
 * lastBadUrl.
 */
final class Audio282554MetadataCallback implements MetadataTask.DataCallback {
	private final Audio282554 outer;
	private final AudioItem item;

	Audio282554MetadataCallback(final Audio282554 outer, final AudioItem item) {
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
			outer.lastBadUrl = url;
		}
	}
}
