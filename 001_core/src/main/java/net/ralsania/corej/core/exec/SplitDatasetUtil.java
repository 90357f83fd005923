package net.ralsania.corej.core.exec;

/** Split datasets: a domain stored in several datasets named by the domain and a suffix, such as QS1 and QS2. */
public final class SplitDatasetUtil {

    private SplitDatasetUtil() {
    }

    /** The dataset name without a split suffix: {@code QS1} gives {@code QS}; other names are returned as they are. */
    public static String unsplitName(String aName) {
        int end = aName.length();
        // The loop stops at two, so the first two characters are always kept and never checked.
        while (end > 2 && Character.isDigit(aName.charAt(end - 1))) {
            end--;
        }
        // Only a two-character stem followed by at least one digit is cut: "QS12" gives "QS",
        // while "ADSL1" and "QS" stay as they are.
        return end == 2 && end < aName.length() ? aName.substring(0, 2) : aName;
    }
}
