package com.obratix.pikatansikatanlondo;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the server of a stream URL. Shoutcast servers answer it
 * with a plain HTTP page only for browsers, so a browser User-Agent is sent.
 */
public class HtmlFetchTask extends AsyncTask<String, Void, String> {

    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    private final HtmlFetchTaskCallback callback;

    public HtmlFetchTask(HtmlFetchTaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns the body of the status page on the host and port of the stream URL, or null on any
     * failure.
     */
    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Not called after cancel(), so a cancelled fetch reports nothing.
     */
    @Override
    protected void onPostExecute(String html) {
        callback.onHtmlFetched(html);
    }
}
