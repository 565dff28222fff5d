/*
 * Adds Parcel support to WPBusinessCategory by writing name, id and tagline as three strings.
 * CREATOR reads them back in that same order into a new instance, so the write and read orders
 * must change together. Only these three fields travel through the Parcel.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvanor.service.v2.data.WPBusinessCategory;

/**
 * A business category that can be put into an Intent.
 */
public class BusinessCategory extends WPBusinessCategory implements Parcelable
{
    @Override
    public int describeContents()
    {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(tagline);
    }

    public static final Parcelable.Creator<BusinessCategory> CREATOR = new Parcelable.Creator<BusinessCategory>() {

        @Override
        public BusinessCategory createFromParcel(Parcel source) {
            BusinessCategory category = new BusinessCategory();
            category.name = source.readString();
            category.id = source.readString();
            category.tagline = source.readString();
            return category;
        }

        @Override
        public BusinessCategory[] newArray(int size) {
            return new BusinessCategory[size];
        }
    };
}
