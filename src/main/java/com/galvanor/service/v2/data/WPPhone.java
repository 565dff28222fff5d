package com.galvanor.service.v2.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone array element object.
 * 
 */
public class WPPhone extends WPDataObject {

	/**
	 * Type of the phone number
	 */
	public String phoneType;

	/**
	 * The actual phone number.
	 */
	public String phoneNumber;

	/**
	 * Formats the phone number for presentation.
	 * 
	 * @return Formatted phone number
	 */
	public String formatPhoneNumberForDisplay() {
		String result;
		// Only an exactly ten-character value gets the (XXX) XXX-XXXX layout, e.g. "2065551234"
		// becomes "(206) 555-1234". Null and every other length come back unchanged.
		if (phoneNumber != null && phoneNumber.length() == 10) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("(");
			buffer.append(phoneNumber.substring(0, 3));
			buffer.append(") ");
			buffer.append(phoneNumber.substring(3, 6));
			buffer.append("-");
			buffer.append(phoneNumber.substring(6));
			result = buffer.toString();
		} else {
			result = phoneNumber;
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("phone_type: " + phoneType + "\n");
		result.append("phone_number: " + phoneNumber + "\n");
		return result.toString();
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {

		if (jsonObject != null) {
			// optString gives "" for a missing key, so after parsing a non-null object neither
			// field is null.
			phoneType = jsonObject.optString("phone_type");
			phoneNumber = jsonObject.optString("phone_number");
		}
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		// putOpt leaves the key out when the value is null.
		jsonObject.putOpt("phone_type", phoneType);
		jsonObject.putOpt("phone_number", phoneNumber);
		return jsonObject;
	}

	/**
	 * List of database columns.
	 */
	interface IDataBaseColumns {

		String PHONE_NUMBER_TYPE = "phone_number_type";
	}

	public static final String WPPHONE_DELIMITER = ";";

	public static final class Provider implements IDataBaseColumns {

		public static String getContentString(WPPhone wpPhone) {
			String phoneNumType = null;
			if (wpPhone != null) {
				// Stored as number, delimiter, type, e.g. "2065551234;home". getWPPhoneFromString
				// splits on the same delimiter, so the two must stay in step.
				phoneNumType = wpPhone.phoneNumber + WPPHONE_DELIMITER
						+ (wpPhone.phoneType == null ? "" : wpPhone.phoneType);
			}
			return phoneNumType;
		}

		public static WPPhone getWPPhoneFromString(String phoneNumType) {
			WPPhone wpPhone = null;
			if (!TextUtils.isEmpty(phoneNumType)) {
				String[] phones = phoneNumType.split(WPPHONE_DELIMITER, -1);
				// Exactly two parts are required, otherwise the result is null. The limit keeps a
				// trailing empty type, so "2065551234;" gives the number with type "".
				if (phones != null && phones.length == 2) {
					wpPhone = new WPPhone();
					wpPhone.phoneNumber = phones[0];
					wpPhone.phoneType = phones[1];
				}
			}
			return wpPhone;
		}
	}
}
