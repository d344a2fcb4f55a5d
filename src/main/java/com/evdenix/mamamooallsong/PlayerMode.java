/*
 * One constant, STREAM; no other modes are defined here.
 */
package com.evdenix.mamamooallsong;

/** How the player gets its audio. */
public enum PlayerMode {
    STREAM
}
