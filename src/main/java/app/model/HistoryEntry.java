/*
 * Record of a path with a label, timestamp, rank and checked flag. It sorts newest first and
 * travels through Android Parcels by writing and reading its fields in one fixed order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryEntry implements Comparable<HistoryEntry>, Parcelable {

    public long id;
    public String path;
    public long timestamp;
    public String label;
    public int rank=0;
    public boolean checked=false;

    /**
     * The comparison is reversed, so a larger timestamp sorts first: 200 against 100 returns -1,
     * and a sort yields entries from newest to oldest.
     */
    public int compareTo(HistoryEntry e) {
        return (timestamp < e.timestamp ? 1 : (timestamp > e.timestamp ? -1 : 0));
    }

    public HistoryEntry(long id, String path, String label, long timestamp) {
        this.id = id;
        this.path = path;
        this.label = label;
        this.timestamp = timestamp;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, and any nonzero byte restores
     * checked as true.
     */
    public HistoryEntry(Parcel in) {
        id = in.readLong();
        path = in.readString();
        label = in.readString();
        timestamp = in.readLong();
        rank = in.readInt();
        checked = in.readByte()!=0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(label);
        dest.writeLong(timestamp);
        dest.writeInt(rank);
        dest.writeByte((byte)(checked ? 1 : 0));
    }

    public static final Parcelable.Creator<HistoryEntry> CREATOR = new Parcelable.Creator<HistoryEntry>() {
        public HistoryEntry createFromParcel(Parcel in) {
            return new HistoryEntry(in);
        }

        public HistoryEntry[] newArray(int size) {
            return new HistoryEntry[size];
        }
    };
}
