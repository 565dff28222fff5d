/*
 * Holds a listing's menu entry, mapping the JSON "type" and "href" to type and url and back. Keys
 * missing from the JSON stay null, and toJSON's putOpt leaves them out again.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvanor.util.WPLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A menu a listing offers: its type ("menu" or another service) and where it is downloaded from.
 */
public class Menu extends Result
{
    public String type;
    public String url;

    public Menu()
    {
    }

    public Menu(Parcel in) throws JSONException
    {
        super(in);
    }

    @Override
    public void fromJSON(JSONObject obj)
    {
        type = obj.optString("type", null);
        // The JSON key is "href", while the field is url.
        url = obj.optString("href", null);
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.putOpt("type", type);
        obj.putOpt("href", url);
        return obj;
    }

    public static final Parcelable.Creator<Menu> CREATOR = new Parcelable.Creator<Menu>() {

        @Override
        public Menu createFromParcel(Parcel source) {
            Menu menu = null;
            try
            {
                menu = new Menu(source);
            }
            catch (JSONException e)
            {
                WPLog.e("PARCELABLE", "error constructing from Parcel", e);
            }
            // Null when the JSON text could not be read.
            return menu;
        }

        @Override
        public Menu[] newArray(int size) {
            return new Menu[size];
        }
    };
}
