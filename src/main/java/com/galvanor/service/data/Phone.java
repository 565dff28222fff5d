/*
 * Holds one phone entry's type, rank and number, read from and written to JSON under the
 * phone_type, phone_number and phone_rank keys. Listing's getPrimaryPhone chooses among these by
 * rank, and formatPhoneNumberForDisplay groups a ten-character number for display.
 */
package com.galvanor.service.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvanor.util.WPLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents phone data returned from the API calls.
 * 
 */
public class Phone extends Result {

    public String type; 
    public String rank;
    public String number;

    /**
     * Creates an empty phone object.
     */
    public Phone()
    {
    }

    /**
     * Recreates a phone object from a Parcel created from a phone object.
     * @param in the parcel created from a phone object
     * @throws JSONException
     */
    public Phone(Parcel in) throws JSONException
    {
        // All reading from the parcel is delegated to the Result constructor.
        super(in);
    }

    @Override
    public void fromJSON(JSONObject obj)
    {
        // A null object is ignored and leaves the fields unchanged; missing keys become null.
        if (obj != null) {
            type = obj.optString("phone_type", null);
            number = obj.optString("phone_number", null);
            rank = obj.optString("phone_rank", null);
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        // putOpt omits null fields, so a blank phone serialises to an empty object.
        JSONObject obj = new JSONObject();
        obj.putOpt("phone_type", type);
        obj.putOpt("phone_number", number);
        obj.putOpt("phone_rank", rank);
        return obj;
    }

    /**
     * createFromParcel returns null instead of throwing when parsing fails.
     */
    public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {

        @Override
        public Phone createFromParcel(Parcel source) {
            Phone newPhone = null;
            try
            {
                newPhone = new Phone(source);
            }catch (JSONException e)
            {
                WPLog.e("PARCELABLE", "error constructing from Parcel", e);
            }
            return newPhone;
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };

    /**
     * Only a number of exactly ten characters is regrouped, and its characters are not checked to
     * be digits; e.g. "1234567890" becomes "(123) 456-7890", while a nine-character number or null
     * is returned unchanged.
     */
    public String formatPhoneNumberForDisplay() {
        String result = number;
        if (number != null && number.length() == 10)
        {
            StringBuffer resultBuffer = new StringBuffer();
            resultBuffer.append("(");
            resultBuffer.append(number.substring(0, 3));
            resultBuffer.append(") ");
            resultBuffer.append(number.substring(3, 6));
            resultBuffer.append("-");
            resultBuffer.append(number.substring(6));            
            result = resultBuffer.toString();
        }
        return result;
    }

    @Override
    public String toString() {
        // Empty fields are skipped, so a blank phone gives an empty string.
        StringBuffer result = new StringBuffer();

        if (!TextUtils.isEmpty(type)) {
            result.append("phone_type: " + type + "\n");
        }

        if (!TextUtils.isEmpty(number)) {
            result.append("phone_number: " + number + "\n");
        }

        if (!TextUtils.isEmpty(rank)) {
            result.append("phone_rank: " + rank + "\n");
        }

        return result.toString();
    }

}
