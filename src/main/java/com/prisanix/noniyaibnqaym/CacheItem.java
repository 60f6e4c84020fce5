package com.prisanix.noniyaibnqaym;

import android.content.Context;

/**
 * One entry of the audio cache: the downloaded file's name, whether it is downloaded, the
 * remembered play position in milliseconds and the current state.
 */
public class CacheItem {

    /**
     * The state of a cache item. Each label is the string resource status_ plus the lowercase name.
     */
    public enum State {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        State(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /** Name of the downloaded file in the cache directory; empty when none was chosen. */
    public String fileName = "";
    public boolean downloaded;
    /** Remembered play position in milliseconds. */
    public int position;
    public State state = State.NONE;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        downloaded = other.downloaded;
        position = other.position;
        state = other.state;
    }

    /**
     * A new item with no file, position 0 and state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
