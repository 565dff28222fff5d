/*
 * Static helpers for string and array conversion, URL token extraction, text linking, device
 * identification and installed-package checks. Each method stands alone, and none keeps state
 * between calls.
 */
package com.galvanor.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtils 
{
	public static String arrayToString(String[] values, String separator)
	{
		StringBuffer result = new StringBuffer();
		if (values == null || values.length <= 0) return result.toString();

		for (String arrayElement : values)
		{
			result.append(arrayElement);
			result.append(separator);
		}

		// Drops the separator appended after the last element; for {"a","b"} and "," the buffer
		// holds "a,b," and this trims it to "a,b".
		result.delete(result.length() - separator.length(), result.length());

		return result.toString();
	}

	public static String[] stringToArray(String values, String separator)
	{
		String[] result = null;
		if (values != null)
			result = values.split(separator);

		return result;
	}
	
	public static int booleanToInt(boolean flag)
	{
		return flag ? 1 : 0;
	}
	
	public static boolean intToBoolean(int flag)
	{
		// Only 1 maps to true; 0, 2 and -1 all give false.
		return flag == 1;
	}
	
	public static String getTokenFromUrl(String url)
	{
		StringBuilder token = new StringBuilder();
		try
		{
			URL u = new URL(url);
			token.append(u.getPath());
			if (u.getQuery() != null) token.append(u.getQuery());
			
			// Path and query are joined with no "?" between them, then the first "nonce" segment
			// is removed up to and including its following "&", or to the end if none follows; for
			// "/a/b?x=1&nonce=abc&y=2" the token "/a/bx=1&nonce=abc&y=2" becomes "/a/bx=1&y=2".
			int start = token.indexOf("nonce");
			if (start > -1)
			{
				int end = token.indexOf("&", start);
				if (end == -1) end = token.length() - 1;
				token.delete(start, end + 1);
			}
			
			// The same removal runs for the first "secret" segment, on the already shortened
			// token.
			start = token.indexOf("secret");
			if (start > -1)
			{
				int end = token.indexOf("&", start);
				if (end == -1) end = token.length() - 1;
				token.delete(start, end + 1);
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}
		return token.toString();
	}
	
	public static void linkifyText(TextView textView, String pattern, String linkScheme)
	{
		Pattern p = Pattern.compile(pattern);
		Linkify.addLinks(textView, p, linkScheme, null, new Linkify.TransformFilter() {
			@Override
			public String transformUrl(Matcher match, String url) {
				// Linkify puts linkScheme before this, so the link opens linkScheme as it is.
				return "";
			}
		});
	}

	/**
	 * Tests if the string is in the format of a UDID.
	 * @param str The string to test.
	 * @return true if the string, without hyphens, is 32 word characters long.
	 */
    public static Boolean isUDID(String str)
    {
        // str must be non-null; hyphens are stripped first, so a 36-character hyphenated form also
        // counts.
        str = str.replaceAll("-", "");
        
        if (str.length() != 32) return false;

        if (!str.matches("(\\w|\\d){32}")) return false;
        
        return true;
    }
	
    public static String getDeviceID(Context context)
    {
        if (context == null) return null;

        String udid = null;
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // If the telephony id is null, the Wi-Fi MAC address is tried next, then a value derived
        // from build fields; any exception from the Wi-Fi lookup just moves on to that last step.
        udid = telManager.getDeviceId();
        if (udid == null)
        {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            try
            {
                udid = wifiManager.getConnectionInfo().getMacAddress();
            }
            catch (Exception e)
            {
                udid = null;
            }
        }
        if (udid == null)
        {
            // Each digit is one build field's length modulo 10, so a 12-character field
            // contributes 2; the value stays the same for one build and can match other devices
            // with equal field lengths.
            udid = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                    + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                    + (Build.USER.length() % 10); // 13 digits
        }

        return udid;
    }
    
    public static boolean isAppInstalled(Context context, String packagename)
    {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try
        {
            // Only the absence of the package is caught; getPackageInfo returning normally means
            // the package is installed.
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        return installed;
    }
}
