/*
 * Receives the result of a Downloader run for one captured item and passes a finished download,
 * with that item, to the Audio317447's showTrackInfo; an error can at most overwrite lastBadHtml.
 */
package com.mivorio.dev661033.app727779;

final class Audio317447TrackDownloadCallback
	implements Downloader.DownloadCallback
{

	@Override
	public final void onDownloaded(Download download)
	{
		// The item captured at construction is shown with the download.
		audio.showTrackInfo(item, download);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the text in lastBadHtml. Other codes are ignored.
		if(errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = html;
	}

	final Audio317447 audio;
	final AudioItem item;

	Audio317447TrackDownloadCallback(Audio317447 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
