package cloud.torviria.younessouilas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: where its audio is (uri and type) and what to show for it. Items are
 * immutable; make them with AudioItemBuilder. Parcelable so it can travel in intents and the
 * saved instance state.
 */
public final class AudioItem implements Parcelable {
    /**
     * Where the audio lives. The names are the entries of R.array.Podcast26035_track_types.
     */
    public enum AudioItemType {
        ASSET,
        RESOURCE,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        /**
         * A live stream has no length: it cannot be downloaded, sought or set as a ringtone.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String date;
    /** Length in seconds, 0 when unknown. */
    public final int duration;
    public final AudioItemType type;

    private AudioItem(AudioItemBuilder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        date = builder.date;
        duration = builder.duration;
        type = builder.type;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        type = typeName == null ? null : AudioItemType.valueOf(typeName);
    }

    /**
     * The placeholder for "no item": empty uri and title, type REMOTE_FILE.
     */
    public static AudioItem empty() {
        AudioItemBuilder builder = new AudioItemBuilder();
        builder.uri = "";
        builder.title = "";
        builder.type = AudioItemType.REMOTE_FILE;
        return builder.build();
    }

    /**
     * Null-safe equals: two nulls are equal, a null and an item are not.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Fetched over the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        return type == AudioItemType.REMOTE_FILE || type == AudioItemType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    public boolean isResource() {
        return type == AudioItemType.RESOURCE;
    }

    public boolean isFile() {
        return type == AudioItemType.LOCAL_FILE;
    }

    /**
     * True when the uri itself names a local file: an absolute path or a file: uri.
     */
    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    /**
     * The same audio: equal uri and type. Titles and other texts may differ. False for null.
     */
    public boolean isSame(AudioItem other) {
        return other != null && ObjectUtils.equal(uri, other.uri) && type == other.type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return duration == other.duration && type == other.type
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(date, other.date);
    }

    @Override
    public int hashCode() {
        Object[] parts = {uri, title, description, artist, album, year, date, type};
        int result = duration;
        for (Object part : parts) {
            result = 31 * result + (part == null ? 0 : part.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        return "AudioItem[" + type + " " + uri + " \"" + title + "\"]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects the fields of an item; build() copies them into a new AudioItem, so the builder
     * can be reused. The type is REMOTE_FILE unless set.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public String date;
        public int duration;
        public AudioItemType type = AudioItemType.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
