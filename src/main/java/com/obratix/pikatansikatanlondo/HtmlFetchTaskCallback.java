package com.obratix.pikatansikatanlondo;

/**
 * Receives the page fetched by HtmlFetchTask on the UI thread.
 */
public interface HtmlFetchTaskCallback {

    /**
     * @param html the page body, or null when it could not be fetched
     */
    void onHtmlFetched(String html);
}
