package com.mivorio.dev661033.app727779;

final class ShowTrackInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
    
    final Audio248106 activity;
    final AudioItem item;

    ShowTrackInfoDownloadCallback(Audio248106 audio248106, AudioItem audioitem)
    {
        super();
        activity = audio248106;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(Download download)
    {
        activity.showTrackInfo(item, download);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 keep html as the activity's lastBadHtml. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = html;
    }

}
