/*
 * Only formats matching %-?t[cCd] are accepted. d values are floored to whole days, c and C values
 * are rounded to milliseconds, and C is handled exactly like c.
 */
package com.fendanex.sfi;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

/**
 * Stand-in for the host program's Java API, written from the drivers' calls: the host's dates
 * and times (%tc: milliseconds since 1960-01-01 00:00:00, %td: days since 1960-01-01) to and
 * from LocalDateTime. The format is a display format such as "%tc", "%-td" or
 * "%tcCCYY-NN-DD_HH:MM:SS"; only its kind (c, C or d) matters here.
 */
public class DateTime {
    private static final LocalDateTime BASE = LocalDateTime.of(1960, 1, 1, 0, 0);

    private static char kind(String format) throws SIFDateTimeException {
        if (format == null || !format.matches("%-?t[cCd].*"))
            throw new SIFDateTimeException("unsupported date-time format " + format);
        return format.charAt(format.indexOf('t') + 1);
    }

    /**
     * @param value a %tc or %td value
     * @param format its display format
     * @return the date-time
     * @throws SIFDateTimeException for a missing value or an unsupported format
     */
    public static LocalDateTime getLocalDateTime(double value, String format) throws SIFDateTimeException {
        char k = kind(format);
        if (Missing.isMissing(value))
            throw new SIFDateTimeException("missing value");
        if (k == 'd')
            return BASE.plusDays((long) Math.floor(value));
        return BASE.plus(Duration.ofMillis(Math.round(value)));
    }

    /**
     * @param ldt a date-time
     * @param format the display format of the result
     * @return the %tc or %td value
     * @throws SIFDateTimeException for a null date-time or an unsupported format
     */
    public static double getSIF(LocalDateTime ldt, String format) throws SIFDateTimeException {
        char k = kind(format);
        if (ldt == null)
            throw new SIFDateTimeException("no date-time");
        if (k == 'd')
            return ChronoUnit.DAYS.between(BASE.toLocalDate(), ldt.toLocalDate());
        return ChronoUnit.MILLIS.between(BASE, ldt);
    }
}
