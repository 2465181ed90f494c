/*
 * Holds one category as public fields. It is passed through Parcel inside an Item, stored in
 * Firestore except for mDirty, and duplicated by Item's copy constructor through its own copy
 * constructor. The Parcel constructor reads the fields back in the order writeToParcel writes
 * them.
 */
package com.alrirel.billpaymentreminder.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.Exclude;

public class ItemCategory implements Parcelable {


    public int mID;
    public String mName;
    public int mType;
    public String mIcon;
    public String mColor;
    public int mEnabled;
    public int mCustom;
    public int mOrdering;
    public String mLastUpdate;
    public boolean mIsDeleted;
    public long mLastUpdatedTime;
    @Exclude
    public boolean mDirty;

    /**
     * Strings start empty rather than null.
     */
    public ItemCategory() {
        mID = 0;
        mName = "";
        mType = 0;
        mIcon = "";
        mColor = "";
        mEnabled = 0;
        mCustom = 0;
        mOrdering = 0;
        mLastUpdate = "";
        mIsDeleted = false;
        mLastUpdatedTime = 0;
        mDirty = false;
    }

    /**
     * Copies every field, mDirty included, one by one; the argument must be non-null.
     */
    public ItemCategory(ItemCategory itemCategory) {
        this.mID = itemCategory.mID;
        this.mName = itemCategory.mName;
        this.mType = itemCategory.mType;
        this.mIcon = itemCategory.mIcon;
        this.mColor = itemCategory.mColor;
        this.mEnabled = itemCategory.mEnabled;
        this.mCustom = itemCategory.mCustom;
        this.mOrdering = itemCategory.mOrdering;
        this.mLastUpdate = itemCategory.mLastUpdate;
        this.mIsDeleted = itemCategory.mIsDeleted;
        this.mLastUpdatedTime = itemCategory.mLastUpdatedTime;
        this.mDirty = itemCategory.mDirty;
    }

    /**
     * Read order and types must match writeToParcel exactly, since Parcel stores values by
     * position only.
     */
    private ItemCategory(Parcel in){
        mID = in.readInt();
        mName = in.readString();
        mType = in.readInt();
        mIcon = in.readString();
        mColor = in.readString();
        mEnabled = in.readInt();
        mCustom = in.readInt();
        mOrdering = in.readInt();
        mLastUpdate = in.readString();
        // The boolean fields come back from ints, with nonzero read as true.
        mIsDeleted = in.readInt() != 0;
        mLastUpdatedTime = in.readLong();
        mDirty = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mID);
        dest.writeString(mName);
        dest.writeInt(mType);
        dest.writeString(mIcon);
        dest.writeString(mColor);
        dest.writeInt(mEnabled);
        dest.writeInt(mCustom);
        dest.writeInt(mOrdering);
        dest.writeString(mLastUpdate);
        // Booleans are written as 1 or 0 because they are stored as ints.
        dest.writeInt(mIsDeleted ? 1 : 0);
        dest.writeLong(mLastUpdatedTime);
        dest.writeInt(mDirty ? 1 : 0);
    }

    /**
     * Item's Parcel constructor rebuilds its category through this creator via readParcelable.
     */
    public static final Parcelable.Creator<ItemCategory> CREATOR = new Parcelable.Creator<ItemCategory>() {
        @Override
        public ItemCategory createFromParcel(Parcel in) {
            return new ItemCategory(in);
        }

        @Override
        public ItemCategory[] newArray(int size) {
            return new ItemCategory[size];
        }
    };
}
