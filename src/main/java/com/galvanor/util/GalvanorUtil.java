package com.galvanor.util;

import android.content.Context;
import android.location.Address;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.HashMap;

public class GalvanorUtil
{
	public static final String ZIP = "zip";
	public static final String STREET = "street";
	public static final String CITY = "city";
	public static final String STATE ="state";
	public static final String CITY_STATE_OR_ZIP = "city_state_or_zip";

	/**
	 * A value of 0 means the density has not been read yet; after the first read it is reused for
	 * every context.
	 */
	private static float mDensity = 0;
	
	/**
	 * A null address gives null. Otherwise ZIP, STREET, CITY, STATE and CITY_STATE_OR_ZIP are
	 * always present.
	 */
	public static HashMap<String, String> getAddressMapFromAddress(Address address)
	{
		StringBuilder cityState = new StringBuilder(32);
		HashMap<String, String> addressItems = null;
		
		if (address != null)
		{
			addressItems = new HashMap<String, String>(3);
			addressItems.put(ZIP, address.getPostalCode());
			addressItems.put(STREET, "");
			addressItems.put(CITY, "");
			addressItems.put(STATE, "");
			// Use this value if parsing address array fails or if address only has zip.
			addressItems.put(CITY_STATE_OR_ZIP, address.getPostalCode());

			//Set the City, State, and Address
			if (address.getMaxAddressLineIndex() >= 0)
			{
				//In case there is only one address line, take city,state,zip from it.
				int cityStateAddressIndex = address.getMaxAddressLineIndex()-1;
				if (cityStateAddressIndex < 0) 
				{
					cityStateAddressIndex = 0;
				}
				else // several address lines found, 0th index is taken as street address.
				{
					addressItems.put(STREET, address.getAddressLine(0));
				}
				cityState.append(address.getAddressLine(cityStateAddressIndex));

				// Remove the postal code digits from cityState
				if (addressItems.get(ZIP) != null)
				{
					int startPostalCode = cityState.indexOf(addressItems.get(ZIP));
					// Only the first occurrence of the zip is removed, e.g. "Seattle, WA 98101"
					// becomes "Seattle, WA ", which splits into city "Seattle" and state " WA "
					// untrimmed.
					if (startPostalCode != -1) cityState.delete(startPostalCode, addressItems.get(ZIP).length() + startPostalCode);
				}
				
				//Copy unparsed city/state here for use if splitting the string fails, as below.
				addressItems.put(CITY_STATE_OR_ZIP, cityState.toString());
				
				//Split the rest of the string in to city, state
				String[] cityStateItems = cityState.toString().split(",");
				if (cityStateItems != null) 
				{
					// Text with no comma goes to STATE, not CITY. Parts after the second are
					// ignored.
					if (cityStateItems.length == 1) addressItems.put(STATE, cityStateItems[0]);
					else
					{
						addressItems.put(CITY, cityStateItems[0]);
						addressItems.put(STATE, cityStateItems[1]);
					}
				}
			}
			else if (address.getLocality() != null && address.getAdminArea() != null)
			{
				//If only city/state returned, and no address lines
				if (address.getThoroughfare() != null) addressItems.put(STREET, address.getThoroughfare());
				addressItems.put(CITY, address.getLocality());
				addressItems.put(STATE, address.getAdminArea());
				addressItems.put(CITY_STATE_OR_ZIP, address.getLocality() + ", " + address.getAdminArea());
			}
		}
		return addressItems;
	}
	
	public static HashMap<String, String> parseAddressStringToMap(String address)
	{
		HashMap<String, String> addressItems = null;
		if (!TextUtils.isEmpty(address))
		{
			// split the input by non-word characters
			String[] addressSplit = address.split("\\W");
			if (addressSplit != null)
			{
				addressItems = new HashMap<String, String>(3);
				
				// collects the city name parts
				StringBuilder cityBuilder = new StringBuilder(8);
				// walk through the array of returned strings;
				// if it's all digits, it's a zip
				// if it's two characters long,it's a state
				// putting everything else into city.
				for (String addressItem : addressSplit)
				{
					// ", " leaves an empty piece between its two separators, which is no part.
					if (addressItem.length() == 0) continue;
					// A later digit piece overwrites an earlier zip, and a later two-character
					// piece overwrites the state. Any two-character word, such as "St", is taken
					// as a state.
					if (TextUtils.isDigitsOnly(addressItem))
					{
						addressItems.put(ZIP, addressItem);
					}
					else if (addressItem.length() == 2)
					{
						addressItems.put(STATE, addressItem);
					}
					else
					{
						if (cityBuilder.length() > 0) cityBuilder.append(" ");
						cityBuilder.append(addressItem);
					}
				}
				// when no more are left, set the city string.
				if (cityBuilder.length() > 0)
				{
					addressItems.put(CITY, cityBuilder.toString());
				}
			}
		}
		return addressItems;
	}
	
	public static String formattedPhoneNumber (String phone)
	{
		String formattedPhone = null;
		// Null or empty input gives null.
		if (!TextUtils.isEmpty(phone))
		{
			formattedPhone = phone.replaceAll("[^\\d]", "");
			// For example, "1-206-555-0100" becomes "1(206) 555-0100" and "2065550100" becomes
			// "(206) 555-0100".
			if (formattedPhone.length() == 11)
			{
				// 11 digits: keep the leading digit, put the
				// area code in parens, then follow with 3-4 format
				StringBuilder formattedBuilder = new StringBuilder(16);
				formattedBuilder.append(formattedPhone.substring(0, 1));
				formattedBuilder.append(format10DigitNumber(formattedPhone.substring(1)));
				formattedPhone = formattedBuilder.toString();
			}
			else if (formattedPhone.length() == 10)
			{
				// 10 digits, just format with area code in parens
				formattedPhone = format10DigitNumber(formattedPhone).toString();
			}
			else
			{
				// in case it's something like 411.. just return the phone
				// number.
				formattedPhone = phone;
			}
		}
		return formattedPhone;
	}

	private static StringBuilder format10DigitNumber( String formattedPhone )
	{
		StringBuilder formattedBuilder = new StringBuilder(formattedPhone);
		// Each offset counts earlier inserts: "2065550100" becomes "(2065550100", then
		// "(206)5550100", "(206) 5550100" and "(206) 555-0100".
		formattedBuilder.insert(0, "(");
		formattedBuilder.insert(4, ")");
		formattedBuilder.insert(5, " ");
		formattedBuilder.insert(9, "-");
		return formattedBuilder;
	}
	
	public static int dipsToPx(Context c, int dips)
	{
		// The cast truncates, e.g. 3 dips at density 1.5 gives 4, not 5.
		return (int)(dips * getDisplayDensity(c));
	}

	private static float getDisplayDensity(Context c)
	{
		if (mDensity == 0)
		{
			DisplayMetrics outMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(outMetrics);
			mDensity = outMetrics.density;
		}
		return mDensity;
	}
}
