package net.ralsania.corej.core.gen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Published variable names with numbering markers ({@code TRTxxP}, {@code ANLzzFL}, {@code CRITy}): each lower-case
 * run of a published name is a marker standing for digits, {@code xx} and {@code zz} for two, any other for one or
 * more.
 */
public final class WildcardExpander {

    private static final Pattern MARKER = Pattern.compile("[a-z]+");

    private WildcardExpander() {
    }

    /** A published name's pattern: matches the columns it stands for, in any letter case. */
    public record WildcardPattern(String template, Pattern regex, List<String> groupNames) {

        public WildcardPattern {
            groupNames = List.copyOf(groupNames);
        }

        /**
         * Marker name to the digits the column has in its place, in marker order; null for a column that does not
         * match.
         */
        public @Nullable Map<String, String> capture(String aColumn) {
            Matcher m = regex.matcher(aColumn);
            if (!m.matches()) {
                return null;
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (String marker : groupNames) {
                out.put(marker, m.group(marker));
            }
            return out;
        }
    }

    /** The pattern of a published name, null for a name without a marker, which is only a literal. */
    public static @Nullable WildcardPattern indexTemplate(String aPublishedName) {
        Matcher m = MARKER.matcher(aPublishedName);
        StringBuilder regex = new StringBuilder();
        List<String> markers = new ArrayList<>();
        int at = 0;
        while (m.find()) {
            if (m.start() > at) {
                regex.append(Pattern.quote(aPublishedName.substring(at, m.start())));
            }
            String marker = m.group();
            // A marker met again must repeat the digits it took first.
            if (markers.contains(marker)) {
                regex.append("\\k<").append(marker).append('>');
            } else {
                markers.add(marker);
                regex.append("(?<").append(marker).append('>')
                        .append("xx".equals(marker) || "zz".equals(marker) ? "\\d{2}" : "\\d+").append(')');
            }
            at = m.end();
        }
        if (markers.isEmpty()) {
            return null;
        }
        if (at < aPublishedName.length()) {
            regex.append(Pattern.quote(aPublishedName.substring(at)));
        }
        return new WildcardPattern(aPublishedName, Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE),
                markers);
    }
}
