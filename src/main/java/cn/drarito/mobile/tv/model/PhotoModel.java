package cn.drarito.mobile.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One local media file (picture, video or music) read from MediaStore, to be pushed to a set-top
 * box. Parcelable for getParcelableArrayListExtra, Serializable because the lists are put into
 * intents as Serializable.
 */
public class PhotoModel implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String dateAdded;
    private String path;
    private String title;
    private String size;
    private String thumbPath;

    public PhotoModel() {
    }

    protected PhotoModel(Parcel in) {
        id = in.readString();
        dateAdded = in.readString();
        path = in.readString();
        title = in.readString();
        size = in.readString();
        thumbPath = in.readString();
    }

    public static final Creator<PhotoModel> CREATOR = new Creator<PhotoModel>() {
        @Override
        public PhotoModel createFromParcel(Parcel in) {
            return new PhotoModel(in);
        }

        @Override
        public PhotoModel[] newArray(int size) {
            return new PhotoModel[size];
        }
    };

    /** The MediaStore _ID. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** MediaStore DATE_ADDED, in seconds. */
    public String getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        this.dateAdded = dateAdded;
    }

    /** The file path (MediaStore DATA). */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The file size in bytes, as MediaStore gives it. */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /** The thumbnail path of a video, or null when it has none. */
    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(dateAdded);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(thumbPath);
    }

    @Override
    public String toString() {
        return "PhotoModel{id=" + id + ", dateAdded=" + dateAdded + ", path=" + path + ", title=" + title
                + ", size=" + size + ", thumbPath=" + thumbPath + "}";
    }
}
