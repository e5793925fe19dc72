/*
 * Turns date and date-time strings of the form yyyy-MM-dd or yyyy-MM-dd HH:mm:ss into one of three
 * display patterns, chosen by comparing dateFormat with the literal strings dd/MM/yyyy, MM/dd/yyyy
 * and yyyy-MM-dd. Each method splits the input on spaces, dashes and colons instead of using a
 * parser, and returns the input unchanged when it lacks the expected parts. formatRelativeDate
 * compares the date with today and yesterday and hands dates from other years to formatDateTime.
 * parseDateTime turns the same text into a java.util.Date.
 */
package com.alnodex.free.booklibrary.net;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Converts given date in format
     * yyyy-MM-dd to date in the given date format.
     * @param date date in format yyyy-MM-dd
     * @param dateFormat date format
     * @return converted date
     */
    public static String reformatDate(String dateFormat, String date) {
        // This is the default result, so input that does not split into three dash-separated parts
        // is returned as given.
        String convertedDate = date;
        // Only the text before the first space is used, so a trailing time such as 09:15:30 is
        // dropped; a null date throws NullPointerException here.
        String[] initialDateParts = date.split(" ")[0].split("-");
        if (initialDateParts.length == 3) {
            StringBuilder dateBuilder = new StringBuilder();
            if (dateFormat.equals("dd/MM/yyyy")) { // DD/MM/YYYY format
                dateBuilder.append(initialDateParts[2]).append("/")
                           .append(initialDateParts[1]).append("/");
                // A four-digit year keeps only its last two digits, so 2021 becomes 21 and the
                // result reads DD/MM/YY; a year of any other length is copied as is.
                if (initialDateParts[0].length() == 4) {
                    dateBuilder.append(initialDateParts[0].substring(2));
                } else {
                    dateBuilder.append(initialDateParts[0]);
                }
            } else if (dateFormat.equals("MM/dd/yyyy")) { // MM/DD/YYYY format
                // Same as the branch above with day and month swapped, which gives MM/DD/YY.
                dateBuilder.append(initialDateParts[1]).append("/")
                           .append(initialDateParts[2]).append("/");
                if (initialDateParts[0].length() == 4) {
                    dateBuilder.append(initialDateParts[0].substring(2));
                } else {
                    dateBuilder.append(initialDateParts[0]);
                }
            } else if (dateFormat.equals("yyyy-MM-dd")) { // YYYY-MM-DD format
                // The year is shortened before the dashes are added back, so this branch yields
                // YY-MM-DD; for example, a year 2021 comes out as 21-MM-DD.
                if (initialDateParts[0].length() == 4) {
                    dateBuilder.append(initialDateParts[0].substring(2));
                } else {
                    dateBuilder.append(initialDateParts[0]);
                }
                dateBuilder.append("-")
                        .append(initialDateParts[1]).append("-")
                        .append(initialDateParts[2]);
            } else { // unknown dateFormat
                // For any other dateFormat the whole input, time included, is copied unchanged.
                dateBuilder.append(date);
            }
            convertedDate = dateBuilder.toString();
        }
        return convertedDate;
    }

    /**
     * Converts date{@link String} to date{@link Date}.
     * @param dateTime date{@link String} to convert
     * @return converted {@link Date}
     */
    public static Date parseDateTime(String dateTime) {
        // Stays null when the input is null, has no space, or its date or time part does not have
        // exactly three pieces.
        Date parsedDateTime = null;
        if (dateTime != null && dateTime.indexOf(" ") != -1) {
            String[] initialDateTimeParts = dateTime.split(" ");
            // The second space-separated token is the time; seconds are split out but only hours
            // and minutes reach the Date.
            String[] initialTimeParts = initialDateTimeParts[1].split(":");
            String[] initialDateParts = initialDateTimeParts[0].split("-");
            if (initialDateParts.length == 3
                            && initialTimeParts.length == 3) {
                // The Date constructor takes years since 1900 and a zero-based month, hence the
                // two subtractions: 2021 becomes 121 and month 03 becomes 2. The result uses the
                // default time zone, and Integer.valueOf throws NumberFormatException for a
                // non-numeric part.
                parsedDateTime = new Date(
                        Integer.valueOf(initialDateParts[0]).intValue() - 1900,
                        Integer.valueOf(initialDateParts[1]).intValue() - 1,
                        Integer.valueOf(initialDateParts[2]).intValue(),
                        Integer.valueOf(initialTimeParts[0]).intValue(),
                        Integer.valueOf(initialTimeParts[1]).intValue());
            }
        }
        return parsedDateTime;
    }

    /**
     * Converts a "yyyy-MM-dd HH:mm:ss" date time to the given date format
     * followed by hours and minutes.
     */
    public static String formatDateTime(String dateFormat, String dateTime) {
        String formattedDateTime = dateTime;
        // A space is required so that a time token exists after splitting.
        if (dateTime != null && dateTime.indexOf(" ") != -1 && dateTime.length() >= 2) {
            String[] initialDateTimeParts = dateTime.split(" ");
            String[] initialTimeParts = initialDateTimeParts[1].split(":");
            String[] initialDateParts = initialDateTimeParts[0].split("-");
            if (initialDateParts.length == 3
                    && initialTimeParts.length == 3) {
                StringBuilder dateTimeBuilder = new StringBuilder();

                // Unlike reformatDate, these branches keep the four-digit year. The time is cut to
                // hours and minutes, so 09:15:30 appears as 09:15.
                if (dateFormat.equals("dd/MM/yyyy")) { // DD/MM/YYYY format
                    dateTimeBuilder.append(initialDateParts[2]).append("/")
                                   .append(initialDateParts[1]).append("/")
                                   .append(initialDateParts[0]);
                    dateTimeBuilder.append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                } else if (dateFormat.equals("MM/dd/yyyy")) { // MM/DD/YYYY format
                    dateTimeBuilder.append(initialDateParts[1]).append("/")
                                   .append(initialDateParts[2]).append("/")
                                   .append(initialDateParts[0]);
                    dateTimeBuilder.append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                } else if (dateFormat.equals("yyyy-MM-dd")) { // YYYY-MM-DD format
                    dateTimeBuilder.append(initialDateParts[0]).append("-")
                                   .append(initialDateParts[1]).append("-")
                                   .append(initialDateParts[2]);
                    dateTimeBuilder.append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                } else { // unknown dateFormat
                    // An unrecognised dateFormat returns the full original text, seconds included.
                    dateTimeBuilder.append(dateTime);
                }
                formattedDateTime = dateTimeBuilder.toString();
            }
        }
        return formattedDateTime;
    }

    /**
     * Formats a "yyyy-MM-dd HH:mm:ss" date time relative to today:
     * time only for today, "Yesterday" for yesterday, day and month within
     * the current year, the full date otherwise.
     */
    public static String formatRelativeDate(String dateFormat, String dateTime) {
        String formattedDateTime = dateTime;
        if (dateTime != null && dateTime.indexOf(" ") != -1) {
            // Only the date part of this pattern is used. Formatting both now and yesterday with
            // it gives strings that compare directly with the input's date token, in the default
            // time zone.
            SimpleDateFormat dateFormatter
                = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String currentDate = dateFormatter.format(
                    new Date()).split(" ")[0];
            String[] currentDateParts = currentDate.split("-");
            String[] initialDateTimeParts = dateTime.split(" ");
            String[] initialTimeParts = initialDateTimeParts[1].split(":");
            String[] initialDateParts = initialDateTimeParts[0].split("-");
            // Yesterday is found by stepping the calendar back one day, which Calendar rolls
            // across month and year boundaries.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            String previousDate = dateFormatter.format(
                    calendar.getTime()).split(" ")[0];
            StringBuilder dateTimeBuilder = new StringBuilder();

            // The branches are tried in order. The same day gives HH:mm, the day before gives
            // "Yesterday HH:mm", the same year gives day and month plus time, and anything else
            // falls through to formatDateTime with the full year.
            if (currentDate.equals(initialDateTimeParts[0])) {
                dateTimeBuilder.append(initialTimeParts[0]).append(":")
                               .append(initialTimeParts[1]);
                formattedDateTime = dateTimeBuilder.toString();
            } else if (previousDate.equals(initialDateTimeParts[0])) {
                dateTimeBuilder.append("Yesterday ")
                               .append(initialTimeParts[0]).append(":")
                               .append(initialTimeParts[1]);
                formattedDateTime = dateTimeBuilder.toString();
            } else if (currentDateParts[0].equals(initialDateParts[0])) {
                if (dateFormat.equals("dd/MM/yyyy")) { // DD/MM/YYYY format
                    dateTimeBuilder.append(initialDateParts[2]).append("/")
                                   .append(initialDateParts[1])
                                   .append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                } else if (dateFormat.equals("MM/dd/yyyy")) { // MM/DD/YYYY format
                    dateTimeBuilder.append(initialDateParts[1]).append("/")
                                   .append(initialDateParts[2])
                                   .append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                } else if (dateFormat.equals("yyyy-MM-dd")) { // YYYY-MM-DD format
                    // Both the yyyy-MM-dd branch and the unknown-format fallback produce MM-dd
                    // HH:mm.
                    dateTimeBuilder.append(initialDateParts[1]).append("-")
                                   .append(initialDateParts[2])
                                   .append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                } else { // unknown dateFormat
                    dateTimeBuilder.append(initialDateParts[1]).append("-")
                                   .append(initialDateParts[2])
                                   .append(" ")
                                   .append(initialTimeParts[0]).append(":")
                                   .append(initialTimeParts[1]);
                }
                formattedDateTime = dateTimeBuilder.toString();
            } else {
                // Dates in other years get the full date with a four-digit year and HH:mm.
                formattedDateTime = formatDateTime(dateFormat, dateTime);
            }
        }
        return formattedDateTime;
    }

}
