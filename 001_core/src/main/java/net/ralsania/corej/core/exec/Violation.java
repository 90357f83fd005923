package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Value;
import lombok.With;

import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * A single rule violation: the 0-based {@code row}, the reported {@code values}, the subject and record
 * identifiers with the dataset keys, an optional severity level, where the finding sits, and for a group finding
 * its group key.
 */
@Value
public class Violation {
    long row;
    Map<String, String> values;

    // identifiers
    @Nullable String usubjid;
    @Nullable String seq;
    Map<String, String> keys;

    // optional severity level — not an identifier
    @With
    @Nullable Severity level;

    // where the finding sits
    @Nullable Unit unit;

    /**
     * The group key of a group finding; null for a row finding.
     */
    @Nullable Map<String, String> groupKey;

    /**
     * The columns named for this finding; empty by default.
     */
    List<String> namedColumns;

    /**
     * The full result shape.
     *
     * @throws NullPointerException when a value is null — an entry with no value is omitted, carries its typed
     *                              default, or is listed by name — or when {@code namedColumns} is null
     */
    public Violation(long row, Map<String, String> values, @Nullable String usubjid, @Nullable String seq,
            Map<String, String> keys, @Nullable Severity level, @Nullable Unit unit,
            @Nullable Map<String, String> groupKey, List<String> namedColumns) {
        // Null values are checked before any field is set, so a rejected finding is never built. A
        // null map passes this check.
        requireNoNullValue(row, values);
        this.row = row;
        this.values = values;
        this.usubjid = usubjid;
        this.seq = seq;
        this.keys = keys;
        this.level = level;
        this.unit = unit;
        this.groupKey = groupKey;
        // Only namedColumns is copied. values, keys and groupKey are kept as given, so a later
        // change by the caller is visible here.
        this.namedColumns = List.copyOf(Objects.requireNonNull(namedColumns, "namedColumns"));
    }

    private static void requireNoNullValue(long row, Map<String, String> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            Objects.requireNonNull(e.getValue(), () -> "Violation value of " + e.getKey()
                    + " is null at row " + row + " — an entry with no value is omitted, carries its "
                    + "typed default, or is listed by name (NK §1, 5b §2.1): " + values);
        }
    }

    /** Row finding without identifiers, a level or a unit. */
    public Violation(long row, Map<String, String> values) {
        // The short forms pass Map.of() for keys and List.of() for named columns, never null.
        // groupKey stays null, so these are row findings.
        this(row, values, null, null, Map.of(), null, null, null, List.of());
    }

    /** Finding without a group key or named columns. */
    public Violation(long row, Map<String, String> values, @Nullable String usubjid, @Nullable String seq,
            Map<String, String> keys, @Nullable Severity level, @Nullable Unit unit) {
        this(row, values, usubjid, seq, keys, level, unit, null, List.of());
    }

    public Violation(long row, Map<String, String> values, @Nullable String usubjid, @Nullable String seq,
            Map<String, String> keys, @Nullable Severity level, @Nullable Unit unit,
            @Nullable Map<String, String> groupKey) {
        this(row, values, usubjid, seq, keys, level, unit, groupKey, List.of());
    }

    /**
     * The 1-based finding line, for display; converted from the 0-based {@link #getRow() row}.
     */
    public long getRowNumber() {
        // For example, row 0 is shown as line 1.
        return row + 1;
    }

    /**
     * Whether the finding is a group finding: exactly when a group key is set.
     */
    public boolean isGroupFinding() {
        // An empty group key still counts as a group finding; only null makes a row finding.
        return groupKey != null;
    }

    /**
     * The structural coordinate of a finding: the whole dataset, a row, a column at a row, or a group.
     */
    public sealed interface Unit permits Unit.Dataset, Unit.Row, Unit.Column, Unit.Group {

        /** The plain dataset finding. */
        Unit DATASET = new Dataset(false);

        /** The folded dataset finding. */
        Unit DATASET_FOLDED = new Dataset(true);

        /**
         * A dataset finding; the bit tells the folded form from the plain one.
         */
        record Dataset(boolean folded) implements Unit {
        }

        /**
         * A row finding: the offending row and, when known, the merge coordinate the finding was tested through
         * (null when there is none).
         */
        record Row(long row, @Nullable List<Object> merged) implements Unit {

            public Row {
                // This wraps the list without copying it, so later changes to the caller's list
                // show through. Group copies its key instead.
                merged = merged == null ? null : Collections.unmodifiableList(merged);
            }

            public Row(long row) {
                this(row, null);
            }

            /**
             * A copy carrying the given {@code merged} coordinate; a {@code null} argument returns this unit
             * unchanged.
             */
            public Row onMerged(@Nullable List<Object> merged) {
                // A null argument keeps the current coordinate rather than clearing it.
                return merged == null ? this : new Row(row, merged);
            }
        }

        /**
         * A column finding: the column, its row, and the same merge coordinate a {@link Row} finding carries.
         */
        record Column(String column, long row, @Nullable List<Object> merged) implements Unit {

            public Column {
                merged = merged == null ? null : Collections.unmodifiableList(merged);
            }

            public Column(String column, long row) {
                this(column, row, null);
            }

            /**
             * A copy carrying the given {@code merged} coordinate; a {@code null} argument returns this unit
             * unchanged.
             */
            public Column onMerged(@Nullable List<Object> merged) {
                return merged == null ? this : new Column(column, row, merged);
            }
        }

        /**
         * A group finding: the key of the group it is about. The key list is an unmodifiable copy.
         */
        record Group(List<Object> key) implements Unit {

            public Group {
                // This copies before wrapping, so the caller's key list can change later without
                // affecting the unit. A null key throws here.
                key = Collections.unmodifiableList(new ArrayList<>(key));
            }
        }
    }
}
