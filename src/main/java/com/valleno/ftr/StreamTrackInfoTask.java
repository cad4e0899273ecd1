/*
 * Fetches and parses a SHOUTcast status page off the UI thread: doInBackground builds the page
 * address from the stream's, checks the HTTP answer, read gathers the body as text and parse turns
 * it into a StreamMetadata. Every failure becomes an error message rather than an exception: a bad
 * answer or page gives the status page error, a failed connection or read gives the server error.
 */
package com.valleno.ftr;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page /7.html of a stream's SHOUTcast server. The page wraps one line of
 * comma-separated values in HTML: current listeners, status, peak, max, unique listeners,
 * bitrate, song title (the title may hold commas itself, so it takes the rest of the line).
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public StreamTrackInfoTask(TrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoTaskMessage doInBackground(String... uris) {
        try {
            // The status page is on the stream's server, whatever path the stream itself has.
            final URL stream = new URL(uris[0]);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server answers a client it does not take for a browser with the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new TrackInfoTaskErrorMessage(R.string.track_info_error_status_page);
                }
                StreamMetadata metadata = parse(read(connection.getInputStream()));
                if (metadata == null) {
                    return new TrackInfoTaskErrorMessage(R.string.track_info_error_status_page);
                }
                return new StreamTrackInfoTaskResult(metadata);
            } finally {
                // disconnect runs on every path, including the two early error returns.
                connection.disconnect();
            }
        } catch (IOException e) {
            return new TrackInfoTaskErrorMessage(R.string.track_info_error_server);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Bytes are gathered first and decoded once, so a character split across two reads is not
        // garbled.
        return out.toString("UTF-8");
    }

    /** Null when the page does not hold the seven values. */
    static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // fromHtml drops the tags and decodes entities such as &amp; in the title.
        String line = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
        // The limit of 7 stops splitting after the sixth comma. Example: 12,1,40,100,9,128,Artist
        // - Song, Live gives the title Artist - Song, Live.
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6]);
    }
}
