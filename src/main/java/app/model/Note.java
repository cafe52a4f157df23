/*
 * Text with a timestamp that can be passed in Android Parcels. The Parcel constructor reads text
 * and then timestamp, matching the write order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {

    public String text;
    public long timestamp;

    /**
     * The empty constructor leaves text null and timestamp zero for callers to fill in.
     */
    public Note() {
    }

    public Note(Parcel in) {
        text = in.readString();
        timestamp = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeLong(timestamp);
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
}
