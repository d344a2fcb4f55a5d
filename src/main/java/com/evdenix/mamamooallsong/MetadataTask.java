/*
 * Given a stream URL, doInBackground builds the /7.html address on the same protocol, host and
 * port. It fetches that page with ten-second connect and read timeouts and joins its lines into
 * one string. parse then strips the tags and reads the fields into a new ListenerStats. Any I/O
 * failure or malformed page ends as ListenerStats.empty(), which InfoTask hands to the callback.
 */
package com.evdenix.mamamooallsong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from the /7.html page of the server that serves it.
 * A page that cannot be read gives ListenerStats.empty(), as does one that does not parse.
 */
public class MetadataTask extends InfoTask<String> {
    public MetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            // The stream's path and query are dropped; when the URL names no port, getPort gives
            // -1 and the page URL uses the protocol's default port.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            // A SHOUTcast server sends its pages to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            StringBuilder page = new StringBuilder();
            // An error status makes getInputStream throw.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String line;
                // Lines are appended with no separator, so parse sees one run of text.
                while ((line = reader.readLine()) != null)
                    page.append(line);
            } finally {
                connection.disconnect();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return ListenerStats.empty();
        }
    }

    /**
     * The page's text, without its tags, is "current,status,peak,max,unique,bitrate,song title";
     * the song title may hold commas. Any other text gives ListenerStats.empty().
     */
    static ListenerStats parse(String page) {
        // Example: <body>5,1,10,100,4,128,Song, Part 2</body> gives current 5, status 1, peak 10,
        // max 100, unique 4 and bitrate 128. The title is Song, Part 2, because the limit of 7
        // keeps later commas in the last field.
        String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
        if (fields.length < 7)
            return ListenerStats.empty();
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return ListenerStats.empty();
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
