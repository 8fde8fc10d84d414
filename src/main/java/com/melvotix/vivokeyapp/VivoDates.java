package com.melvotix.vivokeyapp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates as the backend sends them (ISO 8601) turned into text for the screens.
 */
public class VivoDates {
    /**
     * Keeps the date part of an ISO date-time, e.g. "2019-05-01T12:34:56.789Z" gives "1 May 2019"
     * in a UK locale. Anything that doesn't start with an ISO date is returned as it is.
     */
    public static String isoDateStringToShortForm(String isoDate) {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(iso.parse(isoDate.substring(0, 10)));
        } catch (ParseException | NullPointerException | IndexOutOfBoundsException e) {
            return isoDate;
        }
    }
}
