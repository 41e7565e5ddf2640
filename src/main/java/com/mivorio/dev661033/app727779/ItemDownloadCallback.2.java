/*
 * Receives the outcome of a download started for one audio item: a finished download goes,
 * together with that item, to a static method on the owning Audio317431.
 */
package com.mivorio.dev661033.app727779;

final class ItemDownloadCallback implements Downloader.DownloadCallback
{
    ItemDownloadCallback(final Audio317431 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio317431 owner;

    final AudioItem item;

    @Override public final void onDownloadComplete(final Download inDownload)
    {
        Audio317431.access$2900(owner, item, inDownload);
    }

    @Override public final void onDownloadError(final String inDownloadHtml, int inErrorCode)
    {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; any other code is dropped.
        if (inErrorCode == -3 || inErrorCode == -1)
        {
            owner.lastBadHtml = inDownloadHtml;
        }

    }
}
