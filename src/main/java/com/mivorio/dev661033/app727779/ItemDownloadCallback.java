/*
 * Forwards download results for one audio item to its owner. A finished download goes to
 * onTrackInfoLoaded, and failure status -3 or -1 stores the label in lastBadHtml.
 */
package com.mivorio.dev661033.app727779;

/**
 * Callback object specific to an item.
 */
final class ItemDownloadCallback implements StreamInfoTask.DownloadCallback
{
	final Audio248110 owner;
	final AudioItem item;

	ItemDownloadCallback(Audio248110 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(Download download)
	{
		owner.onTrackInfoLoaded(item, download);
	}

	@Override
	public final void onError(String label, int failureStatus)
	{
		if ((failureStatus == -3) || (failureStatus == -1))
		{
			owner.lastBadHtml = label;
		}
	}
}
