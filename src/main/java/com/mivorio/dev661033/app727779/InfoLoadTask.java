/*
 * Runs the subclass's load on the first parameter in the background. A thrown exception becomes a
 * null result, and the failing source and the reason are kept in fields. onPostExecute then picks
 * a route. A ResultListener gets this task together with the result, or Download.empty() on
 * failure. Any other callback gets onInfoLoaded or onInfoError. The nested interfaces adapt this
 * two-method callback to simpler shapes. AsyncTask calls onCancelled instead of onPostExecute,
 * which is why a cancelled task reports nothing.
 */
package com.mivorio.dev661033.app727779;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result, or the failure, to its callback
 * on the main thread. A cancelled task reports nothing.
 */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, Download> {

    /**
     * The code DownloadCallback.onError gets for a failed lookup.
     */
    public static final int ERROR_LOOKUP_FAILED = -1;

    public interface InfoLoadCallback<T> {
        void onInfoLoaded(T result);

        /**
         * errorStatus is the address that failed, errorMsg the reason.
         */
        void onInfoError(String errorStatus, String errorMsg);
    }

    public interface Listener extends InfoLoadCallback<Download> {
        void onInfoFailed();

        @Override
        default void onInfoError(String errorStatus, String errorMsg) {
            // The failing address and the reason are dropped.
            onInfoFailed();
        }
    }

    public interface Callback extends Listener {
    }

    /**
     * Told a file's title, artist, album and year; a failed lookup gives a null title and empty
     * tags.
     */
    public interface TrackInfoListener extends InfoLoadCallback<Download> {
        void onTrackInfoLoaded(String title, String artist, String album, String year);

        @Override
        default void onInfoLoaded(Download result) {
            // A null result would throw here; InfoLoadTask itself only ever passes a non-null
            // result to onInfoLoaded.
            onTrackInfoLoaded(result.title, result.artist, result.album, result.year);
        }

        @Override
        default void onInfoError(String errorStatus, String errorMsg) {
            onTrackInfoLoaded(null, "", "", "");
        }
    }

    /**
     * Told the result with the task that looked it up, so that a superseded task's result can be
     * dropped; a failed lookup gives Download.empty().
     */
    public interface ResultListener extends InfoLoadCallback<Download> {
        void onResult(InfoLoadTask callingTask, Download download);

        @Override
        default void onInfoLoaded(Download result) {
            // There is no task to pass on this path, so callingTask is null and cannot be matched
            // against the current task.
            onResult(null, result);
        }

        @Override
        default void onInfoError(String errorStatus, String errorMsg) {
            onResult(null, Download.empty());
        }
    }

    private final InfoLoadCallback<Download> callback;
    private String errorStatus;
    private String errorMsg;

    protected InfoLoadTask(InfoLoadCallback<Download> callback) {
        this.callback = callback;
    }

    /**
     * Reads the info of source; throws when there is none to be had.
     */
    protected abstract Download load(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final Download doInBackground(P... sources) {
        // Only the first parameter is used. With no parameters, load receives null.
        P source = sources.length > 0 ? sources[0] : null;
        try {
            return load(source);
        } catch (Exception e) {
            // Written on the background thread and read later in onPostExecute. A null source is
            // recorded as the text "null".
            errorStatus = String.valueOf(source);
            // Falls back to toString, so the message passed to onInfoError is never null.
            errorMsg = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Download result) {
        // ResultListener is checked first, so this task calls onResult directly with itself. Its
        // default onInfoLoaded and onInfoError, which pass a null task, run only when something
        // else calls them.
        if (callback instanceof ResultListener) {
            ((ResultListener) callback).onResult(this, result != null ? result : Download.empty());
        } else if (callback != null) {
            if (result != null) {
                callback.onInfoLoaded(result);
            } else {
                callback.onInfoError(errorStatus, errorMsg);
            }
        }
    }
}
