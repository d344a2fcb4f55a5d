/*
 * Implemented by callers of InfoTask; onInfoReady runs on the main thread.
 */
package com.evdenix.mamamooallsong;

/** Receives the result of an InfoTask. */
public interface InfoCallback {
    void onInfoReady(ListenerStats listenerStats);
}
