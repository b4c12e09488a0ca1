package com.daltaria.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public class DateUtil {

    /**
     * Epoch milliseconds of the text read with the pattern, e.g. yyyy-MM-dd'T'HH:mm:ssXXX.
     */
    public static long dateToStamp(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(text).getTime();
    }

    /**
     * Epoch milliseconds of a text such as 2021-03-01T09:30:00Z, whose Z is a literal: the time is
     * read in the JVM's time zone.
     */
    public static long dateToStamp(String text) throws ParseException {
        return dateToStamp(text, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    /**
     * Elapsed time between two epoch milliseconds, e.g. 1m 2s 345ms.
     */
    public static String timeConsuming(long startMillis, long endMillis) {
        long millis = endMillis - startMillis;
        return String.format("%dm %ds %dms", millis / 60000, millis / 1000 % 60, millis % 1000);
    }

    /**
     * An InfluxDB time such as 2021-03-01T09:30:00+08:00 as 2021-03-01 09:30:00, keeping its wall
     * time; null when it can't be parsed.
     */
    public static String parseTime(String influxTime) {
        try {
            return OffsetDateTime.parse(influxTime).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Today as yyyy-MM-dd.
     */
    public static String yearMonthDayBar() {
        return LocalDate.now().toString();
    }
}
