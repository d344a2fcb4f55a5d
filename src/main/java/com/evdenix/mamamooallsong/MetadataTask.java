package com.evdenix.mamamooallsong;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its server's /7.html page, whose body is
 * "current,status,peak,max,unique,bitrate,song title". Any failure gives ListenerStats.empty().
 */
public class MetadataTask extends InfoTask<String> {
    public MetadataTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ListenerStats.empty();
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        page.append(line);
                    }
                } finally {
                    reader.close();
                }
                return parse(page.toString());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return ListenerStats.empty();
        }
    }

    /** Parses the page; throws on a body that does not hold the seven fields. */
    static ListenerStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").split(",", 7);
        ListenerStats stats = new ListenerStats();
        stats.currentListeners = Integer.parseInt(fields[0].trim());
        stats.status = Integer.parseInt(fields[1].trim());
        stats.peakListeners = Integer.parseInt(fields[2].trim());
        stats.maxListeners = Integer.parseInt(fields[3].trim());
        stats.uniqueListeners = Integer.parseInt(fields[4].trim());
        stats.bitrate = Integer.parseInt(fields[5].trim());
        stats.songTitle = fields[6].trim();
        return stats;
    }
}
