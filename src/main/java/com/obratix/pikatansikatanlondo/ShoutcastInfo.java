package com.obratix.pikatansikatanlondo;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a Shoutcast server, parsed from its /7.html page whose body reads
 * "current,status,peak,max,unique,bitrate,song title". A value that is not a number is 0.
 */
public class ShoutcastInfo {

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(null, null);

    /**
     * Nonzero when the stream is up
     */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;

    /**
     * The bitrate in kbps
     */
    int bitrate;

    private String songTitle = "";

    /**
     * Whether the page held the seven status values
     */
    private boolean statusPage;

    /**
     * Parses the page. The song title is dropped when it merely repeats the given item title.
     *
     * @param html  the page, may be null
     * @param title the item's title, may be null
     */
    public ShoutcastInfo(String html, String title) {
        if (html == null) {
            return;
        }
        Matcher body = BODY.matcher(html);
        String[] values = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (values.length < 7) {
            return;
        }
        statusPage = true;
        currentListeners = toInt(values[0]);
        status = toInt(values[1]);
        peakListeners = toInt(values[2]);
        maxListeners = toInt(values[3]);
        uniqueListeners = toInt(values[4]);
        bitrate = toInt(values[5]);
        // The title is the rest of the line and may hold commas
        String song = values[6].split("[\r\n]", 2)[0];
        song = Html.fromHtml(song).toString().trim();
        if (title == null || !song.equalsIgnoreCase(title.trim())) {
            songTitle = song;
        }
    }

    /**
     * Returns the one shared instance that stands for no status
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Returns the song title, or "" when there is none
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Returns false when the page was not a status page
     */
    boolean isStatusPage() {
        return statusPage;
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
