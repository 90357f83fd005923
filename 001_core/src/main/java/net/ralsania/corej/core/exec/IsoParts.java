package net.ralsania.corej.core.exec;

import net.ralsania.corej.core.expr.eval.IsoDateBounds;

/**
 * Packs an ISO 8601 date or date-time (or the lower end of a range) into one comparable long, or
 * {@link #NONE} when the value cannot be parsed.
 *
 * <p>Fields from high to low bits: year + 1, month, day, hour + 1, minute + 1, second + 1,
 * millisecond + 1. A field the value does not carry packs as 0, below every real value of that
 * field. A value with an explicit offset is shifted to UTC before packing.
 */
final class IsoParts {

    /**
     * Returned for any unparseable input; every packed value is non-negative, so -1 sorts below
     * all of them.
     */
    static final long NONE = -1L;

    private static final int MISSING = -1;
    private static final int MINUTES_PER_DAY = 24 * 60;
    /**
     * Offsets up to ±18:00 are accepted, so a shift moves the date by at most one day either way.
     */
    private static final int MAX_OFFSET_MINUTES = 18 * 60;

    private IsoParts() {
    }

    static long pack(String text) {
        String s = text.strip();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            // A range packs from its start, or else from the lower bound IsoDateBounds resolves.
            if (slash == 0 || slash == s.length() - 1 || s.indexOf('/', slash + 1) >= 0 || IsoDateBounds.lower(s) == null) {
                return NONE;
            }
            long start = single(s.substring(0, slash));
            return start != NONE ? start : lowerBound(s);
        }
        long whole = single(s);
        return whole != NONE ? whole : lowerBound(s);
    }

    private static long lowerBound(String s) {
        String low = IsoDateBounds.lower(s);
        return low == null ? NONE : single(low);
    }

    /**
     * Parses one date or date-time with no range slash; returns NONE on any structural or range
     * failure.
     */
    private static long single(String s) {
        int len = s.length();
        // Gregorian structure only: a 4-digit year, an optional 2-digit month, an optional
        // 2-digit day, or a year-less --MM-DD. Other forms return NONE.
        if (len >= 7 && s.charAt(0) == '-' && s.charAt(1) == '-') {
            return yearMasked(s, len);
        }
        if (len < 4 || !digits(s, 0, 4)) {
            return NONE;
        }
        int year = number(s, 0, 4);
        if (len == 4) {
            return packed(year, MISSING, MISSING, MISSING, MISSING, MISSING, MISSING);
        }
        // A 5- or 6-character value such as "2024-" or "2024-0" cannot hold a month and is
        // rejected.
        if (s.charAt(4) != '-' || len < 7) {
            return NONE;
        }
        // "YYYY--DD" or "YYYY---DD" carries a day without a month.
        if (s.charAt(5) == '-') {
            return monthMasked(s, len, year);
        }
        if (!digits(s, 5, 7)) {
            return NONE;
        }
        int month = number(s, 5, 7);
        if (month < 1 || month > 12) {
            return NONE;
        }
        if (len == 7) {
            return packed(year, month, MISSING, MISSING, MISSING, MISSING, MISSING);
        }
        if (s.charAt(7) != '-') {
            return NONE;
        }
        int day;
        // "YYYY-MM-" and "YYYY-MM--" pack as the month alone, the trailing dashes standing for a
        // missing day.
        if (len == 8 || (len == 9 && s.charAt(8) == '-')) {
            return packed(year, month, MISSING, MISSING, MISSING, MISSING, MISSING);
        } else if (len >= 10 && digits(s, 8, 10)) {
            day = number(s, 8, 10);
            // The day is checked against the real month length, so 2023-02-29 is rejected and
            // 2024-02-29 accepted.
            if (day < 1 || day > lengthOfMonth(year, month)) {
                return NONE;
            }
            return time(s, len, year, month, day);
        } else {
            return NONE;
        }
    }

    /**
     * Reads an optional time starting at index 10 and an optional offset, and packs in UTC when
     * both an hour and a nonzero offset are present.
     */
    private static long time(String s, int len, int year, int month, int day) {
        int pos = 10;
        int hour = MISSING, minute = MISSING, second = MISSING, milli = MISSING;
        if (pos < len && s.charAt(pos) == 'T') {
            if (pos + 3 > len || !digits(s, pos + 1, pos + 3)) {
                return NONE;
            }
            hour = number(s, pos + 1, pos + 3);
            pos += 3;
            if (pos < len && s.charAt(pos) == ':') {
                if (pos + 3 > len || !digits(s, pos + 1, pos + 3)) {
                    return NONE;
                }
                minute = number(s, pos + 1, pos + 3);
                pos += 3;
                if (pos < len && s.charAt(pos) == ':') {
                    if (pos + 3 > len || !digits(s, pos + 1, pos + 3)) {
                        return NONE;
                    }
                    second = number(s, pos + 1, pos + 3);
                    pos += 3;
                    if (pos < len && (s.charAt(pos) == '.' || s.charAt(pos) == ',')) {
                        // Fraction: the first three digits are the millisecond field, further
                        // digits are dropped.
                        pos++;
                        int from = pos;
                        while (pos < len && isDigit(s.charAt(pos))) {
                            pos++;
                        }
                        if (pos == from) {
                            return NONE;
                        }
                        milli = 0;
                        for (int k = 0; k < 3; k++) {
                            // Short fractions pad on the right: ".5" gives 500 and ".05" gives 50;
                            // ".123456" gives 123.
                            milli = milli * 10 + (from + k < pos ? s.charAt(from + k) - '0' : 0);
                        }
                    }
                }
            }
            // An out-of-range component is rejected, not normalized.
            if (hour > 23 || minute > 59 || second > 59) {
                return NONE;
            }
        }
        int offset = 0;
        // Any text left after the time, or directly after the date, must be a complete offset or
        // the value is NONE.
        if (pos < len) {
            offset = offsetMinutes(s, pos, len);
            if (offset == Integer.MIN_VALUE) {
                return NONE;
            }
        }
        // Without an hour there is no wall clock to shift, so a date with only an offset keeps its
        // local date.
        if (offset != 0 && hour != MISSING) {
            // Shift the wall clock to UTC, carrying over into the neighbouring day when needed.
            int total = hour * 60 + Math.max(minute, 0) - offset;
            int y = year, m = month, d = day;
            if (total < 0) {
                total += MINUTES_PER_DAY;
                d--;
                if (d < 1) {
                    m--;
                    if (m < 1) {
                        m = 12;
                        y--;
                    }
                    d = lengthOfMonth(y, m);
                }
            } else if (total >= MINUTES_PER_DAY) {
                total -= MINUTES_PER_DAY;
                d++;
                if (d > lengthOfMonth(y, m)) {
                    d = 1;
                    m++;
                    if (m > 12) {
                        m = 1;
                        y++;
                    }
                }
            }
            // Year 0 moved back or 9999 moved forward leaves the range the 4-digit year field
            // allows.
            if (y < 0 || y > 9999) {
                return NONE;
            }
            // An hour-only value keeps its minute missing when the offset is a whole number of hours.
            int shiftedMinute = (minute == MISSING && offset % 60 == 0) ? MISSING : total % 60;
            return packed(y, m, d, total / 60, shiftedMinute, second, milli);
        }
        return packed(year, month, day, hour, minute, second, milli);
    }

    /**
     * Returns the signed offset in minutes, or Integer.MIN_VALUE when the rest of the string is
     * not exactly Z, ±HH, ±HHMM or ±HH:MM.
     */
    private static int offsetMinutes(String s, int pos, int len) {
        char sign = s.charAt(pos);
        if (sign == 'Z') {
            return pos + 1 == len ? 0 : Integer.MIN_VALUE;
        }
        if ((sign != '+' && sign != '-') || pos + 3 > len || !digits(s, pos + 1, pos + 3)) {
            return Integer.MIN_VALUE;
        }
        int hours = number(s, pos + 1, pos + 3);
        int minutes = 0;
        int rest = pos + 3;
        if (rest < len) {
            int from = s.charAt(rest) == ':' ? rest + 1 : rest;
            if (from + 2 != len || !digits(s, from, len)) {
                return Integer.MIN_VALUE;
            }
            minutes = number(s, from, len);
        }
        int total = hours * 60 + minutes;
        // Offsets beyond ±18:00 are rejected.
        return (minutes > 59 || total > MAX_OFFSET_MINUTES)
                ? Integer.MIN_VALUE : sign == '-' ? -total : total;
    }

    private static long monthMasked(String s, int len, int year) {
        // len 8 is "YYYY--DD"; len 9 is "YYYY---DD" with its extra dash at index 6.
        int from = len == 8 ? 6 : 7;
        if ((len != 8 && len != 9) || (len == 9 && s.charAt(6) != '-')
            || !digits(s, from, len)) {
            return NONE;
        }
        int day = number(s, from, len);
        // With the month unknown, a day is only limited to 1..31.
        return day < 1 || day > 31 ? NONE : packed(year, MISSING, day, MISSING, MISSING, MISSING, MISSING);
    }

    private static long yearMasked(String s, int len) {
        // "--MM-DD" has length 7 and "----MM-DD" length 9; lead is where the month digits begin in
        // either.
        int lead = len - 5;
        if ((len != 7 && len != 9) || (len == 9 && (s.charAt(2) != '-' || s.charAt(3) != '-'))
            || !digits(s, lead, lead + 2)
            || s.charAt(lead + 2) != '-' || !digits(s, lead + 3, len)) {
            return NONE;
        }
        int month = number(s, lead, lead + 2);
        int day = number(s, lead + 3, len);
        // Leap year 2000 is used so --02-29 is accepted with the year unknown.
        return month < 1 || month > 12 || day < 1 || day > lengthOfMonth(2000, month)
            ? NONE : packed(MISSING, month, day, MISSING, MISSING, MISSING, MISSING);
    }

    /**
     * Bit layout: milli 10 bits, second 6, minute 6, hour 5, day 5, month 4, year from bit 36;
     * each shifted field stays within its width for accepted input, so longs compare in date
     * order.
     */
    private static long packed(int year, int month, int day, int hour, int minute, int second, int milli) {
        // Missing parts are MISSING = -1 and pack as 0: through the +1 shift for year and time
        // fields, through the clamp for month and day.
        return (long) (year + 1) << 36
            | (long) Math.max(month, 0) << 32
            | (long) Math.max(day, 0) << 27
            | (long) (hour + 1) << 22
            | (long) (minute + 1) << 16
            | (long) (second + 1) << 10
            | (milli + 1L);
    }

    private static int lengthOfMonth(int year, int month) {
        return switch (month) {
            case 2 -> (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ? 29 : 28;
            case 4, 6, 9, 11 -> 30;
            default -> 31;
        };
    }

    private static boolean digits(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static int number(String s, int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) {
            // Callers check the digits first; no sign or overflow handling, at most four digits
            // are read.
            n = n * 10 + s.charAt(i) - '0';
        }
        return n;
    }
}
