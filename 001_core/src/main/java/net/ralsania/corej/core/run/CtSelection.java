package net.ralsania.corej.core.run;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/**
 * Chooses the controlled-terminology package of each terminology root ({@code sdtmct}, {@code sendct},
 * {@code adamct}, ...): the first of the run's CT packages with that root, else the newest release the study's TS
 * domain pins.
 */
public final class CtSelection {

    private static final System.Logger LOGGER = System.getLogger(CtSelection.class.getName());

    /** {@code <root>-yyyy-mm-dd}. */
    private static final Pattern PACKAGE_ID = Pattern.compile("([a-z][a-z0-9-]*)-\\d{4}-\\d{2}-\\d{2}");

    /** A CT release the TS domain pins, with the TS content that pins it. */
    public record TsRef(String packageId, String evidence) {
    }

    /**
     * What a TS domain says about one root: its pins, newest first, and the TS content that named terminology but
     * pinned no release.
     */
    public record TrialSummaryEvidence(List<TsRef> refs, List<String> ignored) {

        public static final TrialSummaryEvidence EMPTY = new TrialSummaryEvidence(List.of(), List.of());

        /**
         * List.copyOf rejects a null list or element, and later changes to the caller's lists do
         * not reach the record.
         */
        public TrialSummaryEvidence {
            refs = List.copyOf(refs);
            ignored = List.copyOf(ignored);
        }
    }

    private CtSelection() {
    }

    /** The root of a package id, null for an id not of the form {@code <root>-yyyy-mm-dd}. */
    public static @Nullable String rootOf(String aPackageId) {
        // Matched on the stripped, lowercased id, so " SDTMCT-2024-09-27 " gives "sdtmct"; the
        // root may itself hold hyphens, as the date is matched at the end.
        Matcher m = PACKAGE_ID.matcher(aPackageId.strip().toLowerCase(Locale.ROOT));
        return m.matches() ? m.group(1) : null;
    }

    /** The roots a standard reads its terminology from: an ADaM study reads SDTM terminology too. */
    public static List<String> rootsFor(@Nullable String aStandard) {
        String standard = aStandard == null ? "" : aStandard.strip().toLowerCase(Locale.ROOT);
        if (standard.startsWith("send")) {
            return List.of(TrialSummaryCt.SENDCT_ROOT);
        }
        // Null, and any standard not starting with send or adam, reads SDTM terminology; for ADaM,
        // adamct comes before sdtmct in the result.
        return standard.startsWith("adam") ? List.of("adamct", TrialSummaryCt.SDTMCT_ROOT)
                : List.of(TrialSummaryCt.SDTMCT_ROOT);
    }

    /**
     * The package of every root of the standard and of the run's packages, in that order; a root with no run package
     * and no usable TS pin has none.
     *
     * @param aRunPackages the run's CT Packages setting, in its order
     * @param aTs          the study's TS domain, null when it has none
     * @param aPublished   the packages the metadata store holds; a pin it does not hold is passed over
     */
    public static List<String> select(@Nullable String aStandard, List<String> aRunPackages, @Nullable IDataTable aTs,
            Collection<String> aPublished) {
        // Insertion order fixes the result: the standard's roots first, then roots met only in the
        // run's packages. Null marks a root not yet given a package.
        Map<String, @Nullable String> byRoot = new LinkedHashMap<>();
        rootsFor(aStandard).forEach(root -> byRoot.put(root, null));
        for (String id : aRunPackages) {
            String root = rootOf(id);
            // A malformed id is logged and skipped; it never fails the run.
            if (root == null) {
                LOGGER.log(System.Logger.Level.WARNING, "CT package '" + id + "' is not of the form <root>-yyyy-mm-dd"
                        + " (e.g. sdtmct-2024-09-27); correct it in the CT Packages setting.");
            } else if (byRoot.get(root) == null) {
                // The first id of a root wins, as the CT Packages setting describes.
                byRoot.put(root, id.strip().toLowerCase(Locale.ROOT));
            }
        }
        List<String> out = new ArrayList<>();
        byRoot.forEach((root, id) -> {
            // TS is consulted only for a root with no run package; a run package wins even when
            // the store does not hold it.
            String chosen = id != null ? id : fromTrialSummary(root, aTs, aPublished);
            if (chosen != null) {
                out.add(chosen);
            }
        });
        return out;
    }

    private static @Nullable String fromTrialSummary(String aRoot, @Nullable IDataTable aTs,
            Collection<String> aPublished) {
        if (aTs == null) {
            return null;
        }
        TrialSummaryEvidence evidence = TrialSummaryCt.read(aTs, aRoot);
        for (String ignored : evidence.ignored()) {
            LOGGER.log(System.Logger.Level.INFO, "TS names " + aRoot + " terminology without a usable release: "
                    + ignored);
        }
        // The refs come newest first, so the newest pin the store holds wins; newer pins it does
        // not hold are warned about and passed over.
        for (TsRef ref : evidence.refs()) {
            if (aPublished.contains(ref.packageId())) {
                LOGGER.log(System.Logger.Level.INFO, "CT package " + ref.packageId() + " chosen from TS: "
                        + ref.evidence());
                return ref.packageId();
            }
            LOGGER.log(System.Logger.Level.WARNING, "TS pins " + ref.packageId() + " (" + ref.evidence()
                    + "), which the metadata store does not hold; seed the metadata cache with it or name a CT"
                    + " package.");
        }
        return null;
    }
}
