/*
 * Wraps a File with a thumbnail path, an int type, a list position and a selection flag, and lets
 * the item be sorted and passed through a Parcel. The name and size text are derived from the file
 * on each call and are empty when there is no file. compareTo orders items by case-insensitive
 * name. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quabetor.library.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class FileItem implements Comparable<FileItem>, Parcelable {

    private File file;
    private String thumbnailPath;
    private int type = 0;
    private int position = 0;
    private boolean selected = false;

    public FileItem() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a null file is written as an
     * empty path string, so an empty string becomes a null file again.
     */
    private FileItem(Parcel in) {
        String fileStr = in.readString();
        if (fileStr != null && fileStr.length() > 0) {
            file = new File(fileStr);
        }
        thumbnailPath = in.readString();
        type = in.readInt();
        position = in.readInt();

        // The flag travels as a one-element boolean array, and readBooleanArray needs an array of
        // the same length to fill.
        boolean[] data = new boolean[1];
        in.readBooleanArray(data);
        selected = data[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        if (file != null) {
            return file.getName();
        }
        return "";
    }

    public String getSizeText() {
        if (file != null && file.isFile()) {
            return formatSize(file.length());
        }
        return "";
    }

    /**
     * Picks the largest unit the size reaches and rounds to two decimals: 1536 bytes gives 1.5 KB,
     * 1572864 gives 1.5 MB, and 1000 stays "1000 bytes".
     */
    public static String formatSize(long bytes) {
        if (bytes >= 1073741824) {
            return Math.round(((double) bytes / 1073741824) * 100) / 100d + " GB";
        } else if (bytes >= 1048576) {
            return Math.round(((double) bytes / 1048576) * 100) / 100d + " MB";
        } else if (bytes >= 1024) {
            return Math.round(((double) bytes / 1024) * 100) / 100d + " KB";
        }
        return bytes + " bytes";
    }

    @Override
    public int compareTo(FileItem arg0) {
        String name1 = getName();
        if (name1 == null) {
            throw new IllegalArgumentException();
        }
        return name1.toLowerCase().compareTo(arg0.getName().toLowerCase());
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeString(file != null ? file.getAbsolutePath() : "");
        out.writeString(thumbnailPath);
        out.writeInt(type);
        out.writeInt(position);
        out.writeBooleanArray(new boolean[]{selected});
    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
