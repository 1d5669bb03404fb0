/*
 * Computes the signed gap between two dates in a chosen time unit.
 */
package com.calvivan.sylectusmobile.utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateHelper {

    /**
     * The result is negative when date2 is earlier. For example, 90,000 ms in MINUTES truncates to
     * 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

}
