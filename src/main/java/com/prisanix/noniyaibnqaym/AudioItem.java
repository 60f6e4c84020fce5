package com.prisanix.noniyaibnqaym;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type says what kind of item it is: "audio" (an episode
 * file that can be streamed or downloaded), "live" (a live stream), "special" (played directly,
 * never cached) or "local" (a file already on the device). Any other type counts as "audio".
 */
public class AudioItem implements Parcelable {

    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_LIVE = "live";
    public static final String TYPE_SPECIAL = "special";
    public static final String TYPE_LOCAL = "local";

    public String fileUrl = "";
    public String title = "";
    public String description = "";
    public String date = "";
    public String author = "";
    public String subtitle = "";
    public String trackType = TYPE_AUDIO;
    /** Length in seconds, 0 when unknown. */
    public int duration;

    /** An empty item: no file, no title. */
    public AudioItem() {
    }

    protected AudioItem(final Parcel in) {
        fileUrl = in.readString();
        title = in.readString();
        description = in.readString();
        date = in.readString();
        author = in.readString();
        subtitle = in.readString();
        trackType = in.readString();
        duration = in.readInt();
    }

    public boolean isLive() {
        return TYPE_LIVE.equals(trackType);
    }

    public boolean isSpecial() {
        return TYPE_SPECIAL.equals(trackType);
    }

    public boolean isLocalFile() {
        return TYPE_LOCAL.equals(trackType);
    }

    /** Only plain episode files go through the audio cache. */
    public boolean isDownloadable() {
        return !isLive() && !isSpecial() && !isLocalFile();
    }

    /** Items are the same track when their file URLs are equal. */
    public boolean isSameAs(final AudioItem other) {
        return other != null && (fileUrl == null ? other.fileUrl == null : fileUrl.equals(other.fileUrl));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(fileUrl);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(author);
        dest.writeString(subtitle);
        dest.writeString(trackType);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
