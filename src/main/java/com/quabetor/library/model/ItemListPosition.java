/*
 * Holds a row and column pair that can be put in a Bundle or passed between components as a
 * Parcelable. The Parcel constructor reads row, then column, in the order writeToParcel writes
 * them, so the two must change together.
 */
package com.quabetor.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemListPosition implements Parcelable {

    public int row = 0;
    public int column = 0;

    public ItemListPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    private ItemListPosition(Parcel in) {
        row = in.readInt();
        column = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(row);
        out.writeInt(column);
    }

    public static final Parcelable.Creator<ItemListPosition> CREATOR = new Parcelable.Creator<ItemListPosition>() {
        @Override
        public ItemListPosition createFromParcel(Parcel in) {
            return new ItemListPosition(in);
        }

        @Override
        public ItemListPosition[] newArray(int size) {
            return new ItemListPosition[size];
        }
    };
}
