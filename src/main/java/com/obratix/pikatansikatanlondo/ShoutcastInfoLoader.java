package com.obratix.pikatansikatanlondo;

import android.os.AsyncTask;

/**
 * Loads the status of a stream's server through HtmlFetchTask and reports it, parsed, to a
 * LoadListener.
 */
public class ShoutcastInfoLoader {

    /**
     * Receives the result of a load on the UI thread. Every error is followed by onLoaded(null).
     */
    public interface LoadListener {

        /**
         * @param info the status, or null after an error
         */
        void onLoaded(ShoutcastInfo info);

        /**
         * @param url  the stream URL that failed
         * @param code -1 when the server gave no page, -3 when the page was not a status page
         */
        void onError(String url, int code);
    }

    private final LoadListener listener;

    public ShoutcastInfoLoader(LoadListener listener) {
        this.listener = listener;
    }

    /**
     * Starts loading the status for the stream URL and returns the task, which the caller may
     * cancel; a cancelled load reports nothing. A song title equal to the item's title is dropped.
     */
    public AsyncTask<String, Void, String> load(final String url, final String title) {
        HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTaskCallback() {
            @Override
            public void onHtmlFetched(String html) {
                ShoutcastInfo info = new ShoutcastInfo(html, title);
                if (!info.isStatusPage()) {
                    listener.onError(url, html == null ? -1 : -3);
                    info = null;
                }
                listener.onLoaded(info);
            }
        });
        task.execute(url);
        return task;
    }
}
