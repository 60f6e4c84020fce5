package com.prisanix.noniyaibnqaym;

/**
 * How the episode screen plays a track that is not cached yet. The constant names are the values
 * of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    /** Play from the URL. */
    STREAM,
    /** Download into the audio cache first, then play the downloaded file. */
    DOWNLOAD
}
