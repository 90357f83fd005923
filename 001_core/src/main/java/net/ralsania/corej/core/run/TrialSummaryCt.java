package net.ralsania.corej.core.run;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.CodelistAttributes;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.values.IDataValue;

/**
 * Extracts the CT package references pinned by TS-domain content from a TS table.
 *
 * <p>Two independent column sets, read row by row:</p>
 * <ul>
 *   <li><em>Legacy refs</em> — columns {@code TSVCDREF}/{@code TSVCDVER}, CDISC-CT rows only, read
 *       for either root.</li>
 *   <li><em>SENDCT</em> — rows with {@code TSPARMCD} {@code "SNDCTVER"} and their {@code TSVAL},
 *       read only when the root is {@code sendct}.</li>
 * </ul>
 */
public final class TrialSummaryCt {

  static final String SNDCTVER = "SNDCTVER";

  public static final String SENDCT_ROOT = "sendct";
  public static final String SDTMCT_ROOT = "sdtmct";

  private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

  /**
   * Boundary tokens around the date: a date embedded in a longer identifier (e.g.
   * {@code 2010-12-17-00}) must never surface as a release pin.
   */
  private static final Pattern ISO_DATE_TOKEN =
      Pattern.compile("(?<!\\d)(?<!\\d-)\\d{4}-\\d{2}-\\d{2}(?!-?\\d)");

  /** Strict calendar: reject e.g. 2025-13-40. */
  private static final DateTimeFormatter STRICT_DATE =
      DateTimeFormatter.ISO_LOCAL_DATE.withResolverStyle(ResolverStyle.STRICT);

  private TrialSummaryCt() {}

  public static CtSelection.TrialSummaryEvidence read(final IDataTable aTs, final String aCtRoot) {
    final int vcdref = columnIndex(aTs, "TSVCDREF");
    final int vcdver = columnIndex(aTs, "TSVCDVER");
    final boolean sendct = SENDCT_ROOT.equals(aCtRoot);
    // SENDCT columns are looked up only for the sendct root; for any other root these stay -1 and
    // only the legacy family can apply.
    final int parmcd = sendct ? columnIndex(aTs, "TSPARMCD") : -1;
    final int tsval = sendct ? columnIndex(aTs, "TSVAL") : -1;
    final boolean refFamily = vcdref >= 0 && vcdver >= 0;
    final boolean sendFamily = parmcd >= 0 && tsval >= 0;
    // With neither column pair complete there is nothing to read, so the shared empty evidence is
    // returned without scanning rows.
    if (!refFamily && !sendFamily) {
      return CtSelection.TrialSummaryEvidence.EMPTY;
    }
    // Keyed by package id (root, a dash, then the date) so the first row naming a release keeps
    // its evidence; later rows for the same id are dropped by putIfAbsent.
    final Map<String, String> evidenceById = new LinkedHashMap<>();
    final Set<String> ignored = new LinkedHashSet<>();
    final long rows = aTs.getRowCount();
    // Both families read each row, so one table can feed pins from legacy refs and from SNDCTVER
    // rows into the same map.
    for (long r = 0; r < rows; r++) {
      if (refFamily) {
        readRefRow(aTs, r, vcdref, vcdver, aCtRoot, evidenceById, ignored);
      }
      if (sendFamily) {
        readSndctverRow(aTs, r, parmcd, tsval, aCtRoot, evidenceById, ignored);
      }
    }
    final List<CtSelection.TsRef> refs = new ArrayList<>(evidenceById.size());
    for (final Map.Entry<String, String> e : evidenceById.entrySet()) {
      refs.add(new CtSelection.TsRef(e.getKey(), e.getValue()));
    }
    // Descending package id: newest release first.
    refs.sort(Comparator.comparing(CtSelection.TsRef::packageId).reversed());
    return new CtSelection.TrialSummaryEvidence(refs, new ArrayList<>(ignored));
  }

  /** Legacy-ref family: CDISC-CT TSVCDREF only; ISO TSVCDVER → pin, otherwise ignored. */
  private static void readRefRow(final IDataTable aTs, final long aRow, final int aRefCol,
      final int aVerCol, final String aCtRoot, final Map<String, String> aEvidenceById,
      final Set<String> aIgnored) {
    final String ref = text(aTs, aRow, aRefCol);
    if (!CodelistAttributes.isCdiscCt(ref)) {
      return;
    }
    // A blank version is skipped outright and never recorded, unlike a non-date version, which is
    // kept as ignored evidence.
    final String version = text(aTs, aRow, aVerCol).strip();
    if (version.isEmpty()) {
      return;
    }
    final String evidence = "TSVCDREF \"" + ref.strip() + "\", TSVCDVER \"" + version + "\"";
    // The regex checks the shape and the strict parse checks the calendar, so 2025-02-30 lands in
    // ignored rather than becoming a pin.
    if (ISO_DATE.matcher(version).matches() && isCalendarDate(version)) {
      aEvidenceById.putIfAbsent(aCtRoot + "-" + version, evidence);
    } else {
      aIgnored.add(evidence);
    }
  }

  /** SENDCT family: SNDCTVER rows only; date-free / ambiguous / invalid date → ignored. */
  private static void readSndctverRow(final IDataTable aTs, final long aRow, final int aParmcdCol,
      final int aValCol, final String aCtRoot,
      final Map<String, String> aEvidenceById, final Set<String> aIgnored) {
    if (!SNDCTVER.equals(text(aTs, aRow, aParmcdCol).strip())) {
      return;
    }
    final String value = text(aTs, aRow, aValCol).strip();
    if (value.isEmpty()) {
      return;
    }
    final String evidence = "TSPARMCD \"SNDCTVER\", TSVAL \"" + value + "\"";
    // Pin only when exactly one distinct standalone date token appears and it is a valid date.
    final Set<String> dates = new LinkedHashSet<>(2);
    final Matcher m = ISO_DATE_TOKEN.matcher(value);
    while (m.find()) {
      dates.add(m.group());
    }
    // Zero matches or two different dates are ambiguous, and both go to ignored; the same date
    // repeated counts once because the set removes duplicates.
    final String date = dates.size() == 1 ? dates.iterator().next() : null;
    if (date != null && isCalendarDate(date)) {
      aEvidenceById.putIfAbsent(aCtRoot + "-" + date, evidence);
    } else {
      aIgnored.add(evidence);
    }
  }

  /**
   * STRICT resolving rejects out-of-range days and months instead of adjusting them, so an invalid
   * date is never turned into a nearby valid one.
   */
  private static boolean isCalendarDate(final String aDate) {
    try {
      LocalDate.parse(aDate, STRICT_DATE);
      return true;
    } catch (DateTimeException e) {
      return false;
    }
  }

  /**
   * The match ignores case and surrounding spaces in header names; the first matching column wins,
   * and -1 means the column is absent.
   */
  private static int columnIndex(final IDataTable aTs, final String aName) {
    final DataTableMeta meta = aTs.getMetaData();
    for (int c = 0; c < meta.getColumnCount(); c++) {
      if (aName.equalsIgnoreCase(meta.getColumn(c).getName().strip())) {
        return c;
      }
    }
    return -1;
  }

  /**
   * Missing or invalid cells read as an empty string, so callers can strip and compare without
   * null checks.
   */
  private static String text(final IDataTable aTs, final long aRow, final int aColumn) {
    final IDataValue cell = aTs.getDataValue(aRow, aColumn);
    return cell.isMissingOrInvalid() ? "" : cell.getValueAsString();
  }

}
