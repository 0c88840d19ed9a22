/*
 * parse() turns one page body into the six numbers and the title, or null. StreamInfoTask replaces
 * that null with empty() before its listener sees it. All fields are final, so one instance, EMPTY
 * included, can be shared freely.
 */
package com.dorvavia.Disco.Radio;

/**
 * The figures of a Shoutcast server's stats page (7.html), as StreamInfoTask reads them:
 * status 1 when the server has a source (online), listener counts, bitrate in kbps and the
 * song title. empty() is the one shared instance for "no stats", which the activities compare
 * by reference.
 */
public final class StreamInfo {
    /**
     * All zeros, so status 0 marks the server as offline, with an empty title.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the body of a 7.html page:
     * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
     * The song title is the rest of the line and may hold commas. Returns null when the text is
     * not such a page.
     */
    static StreamInfo parse(String html) {
        if (html == null) {
            return null;
        }
        // The search runs on a lowercased copy so "<BODY>" is found too, but the fields are cut
        // from the original text to keep the title's case.
        String lower = html.toLowerCase(java.util.Locale.US);
        int body = lower.indexOf("<body");
        // start is the '>' that closes the body tag, so a tag with attributes such as "<body
        // bgcolor=x>" is skipped whole.
        int start = body >= 0 ? lower.indexOf('>', body) : -1;
        int end = start >= 0 ? lower.indexOf("</body>", start) : -1;
        if (end < 0) {
            return null;
        }
        // The limit of 7 keeps every comma after the sixth in the title. For example,
        // "3,1,10,100,5,128,Artist - Song, Live" gives the title "Artist - Song, Live", and
        // "1,1,1,1,1,1," keeps an empty seventh field, so the title is "".
        String[] fields = html.substring(start + 1, end).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // Any number field that is not a plain integer, blanks aside, rejects the whole page.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                unescape(fields[6].trim()));
    }

    /** Shoutcast writes the title HTML-escaped. */
    private static String unescape(String text) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    public String getSongTitle() {
        return songTitle;
    }
}
