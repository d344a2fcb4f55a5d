/*
 * A plain holder of listener statistics filled by MetadataTask.parse. Each parsed page gets a
 * fresh instance, and empty() stands for no data.
 */
package com.evdenix.mamamooallsong;

/** Listener statistics of a live stream, as its server's /7.html page reports them. */
public class ListenerStats {
    /**
     * Left with every number 0 and songTitle null.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    /** 1 while the stream is online, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    public String songTitle;

    public String getSongTitle() {
        return songTitle;
    }

    /** The shared "no stats" instance; callers compare with it by identity. */
    public static ListenerStats empty() {
        return EMPTY;
    }
}
