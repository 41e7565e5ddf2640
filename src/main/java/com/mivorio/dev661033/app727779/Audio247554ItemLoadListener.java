/*
 * Receives one item's stream-info download result. Success passes the item and result to
 * owner.showTrackInfo, error codes -3 or -1 store the returned html in owner.lastBad7Html, and
 * other codes are ignored.
 */
package com.mivorio.dev661033.app727779;

final class Audio247554ItemLoadListener implements StreamInfoTask.DownloadCallback {

	private final Audio247554 owner;
	private final AudioItem item;
	Audio247554ItemLoadListener(Audio247554 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onDownloaded(Download result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int errorCode) {
		if(errorCode == -3 || errorCode == -1) {
			owner.lastBad7Html = html;
		}
	}
}
