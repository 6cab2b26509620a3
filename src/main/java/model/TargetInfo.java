/*
 * Carries a backup target's UUID, description and URI through a Parcel, writing and reading the
 * three strings in one fixed order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A backup target volume: its UUID, description and URI (its path on the phone).
 */
public class TargetInfo implements Parcelable {
    public final String uuid;
    public final String desc;
    public final String uri;

    public TargetInfo(String uuid, String desc, String uri) {
        this.uuid = uuid;
        this.desc = desc;
        this.uri = uri;
    }

    /**
     * Reads back in the order writeToParcel wrote: uuid, desc, uri; if either order changes alone,
     * the fields are silently swapped.
     */
    protected TargetInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(desc);
        dest.writeString(uri);
    }

    public static final Creator<TargetInfo> CREATOR = new Creator<TargetInfo>() {
        public TargetInfo createFromParcel(Parcel in) {
            return new TargetInfo(in);
        }

        public TargetInfo[] newArray(int size) {
            return new TargetInfo[size];
        }
    };
}
