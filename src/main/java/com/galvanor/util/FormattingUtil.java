/*
 * Formats listing data for display with independent static methods. getDisplayableAddress builds
 * two lines through the private join helper, which drops empty parts along with their separators.
 * getHoursToday picks the hours entry that starts with today's weekday. isValidNumber checks both
 * the characters of a phone number and its digit count.
 */
package com.galvanor.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats listing data for display.
 */
public class FormattingUtil
{
    /**
     * @return the street, then "city, state zip" on the next line, leaving out the empty parts;
     *         null when all of them are empty
     */
    public static String getDisplayableAddress(String address, String city, String state, String zip)
    {
        // The nested joins skip missing parts without leaving stray separators: city "Renton", an
        // empty state and zip "98057" give join("Renton", ", ", "") = "Renton", then "Renton
        // 98057".
        String cityLine = join(join(city, ", ", state), " ", zip);
        String result = join(address, "\n", cityLine);
        return TextUtils.isEmpty(result) ? null : result;
    }

    private static String join(String first, String separator, String second)
    {
        // When first is empty, second comes back as given, even if it is null or empty; the caller
        // turns an empty overall result into null.
        if (TextUtils.isEmpty(first))
        {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + separator + second;
    }

    /**
     * Each entry of the hours starts with its day, such as "Mon 9:00am-5:00pm".
     *
     * @return the entry for today, or null
     */
    public static String getHoursToday(String[] hours)
    {
        if (hours != null)
        {
            // Locale.US keeps the weekday abbreviation in English, such as "Mon", whatever the
            // device's language, so it matches entries written that way.
            String today = new SimpleDateFormat("EEE", Locale.US).format(new Date());
            for (String entry : hours)
            {
                // Only the first letters, as many as the abbreviation has, are compared, ignoring
                // case, so "mon 9-5" also matches; null entries are skipped and the first match
                // wins.
                if (entry != null && entry.regionMatches(true, 0, today, 0, today.length()))
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * @return true when the text is a phone number: 7 to 11 digits, with only spaces, dots,
     *         dashes, parentheses or a leading + between them
     */
    public static boolean isValidNumber(String number)
    {
        // The regex allows only a leading + and separator characters; the digit count is checked
        // after that: "(206) 555-0100" has 10 digits and passes, "411" has 3 and fails.
        return number != null && number.matches("\\+?[\\d\\s().-]+") && number.replaceAll("\\D", "").length() >= 7
                && number.replaceAll("\\D", "").length() <= 11;
    }
}
