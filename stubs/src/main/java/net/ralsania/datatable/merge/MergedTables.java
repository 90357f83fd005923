// Stand-in for the data-table browser's merge layer (outside code; see README.md).
package net.ralsania.datatable.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.DataTableMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.ColumnCachedDataTable;
import net.ralsania.datatable.values.DataValueSupport;
import net.ralsania.datatable.values.DataValueType;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

/**
 * Builds merged views. A request merges onto its primary, in this order: the qualifiers of the primary's
 * supplemental family (one column per QNAM), the keyed partners, the parents of a child dataset and the domains RELREC
 * relates the primary to. A joined part's columns are {@code <qualifier>.<column>}, followed (with matched flags) by a
 * BOOLEAN column telling whether the row matched. A join repeats a primary row once per matching record; a row
 * without a match stays once with unsupplied cells under LEFT and goes under INNER.
 */
public final class MergedTables {

    private static final String MERGE_KIND = "MERGE_KIND";
    private static final String MERGED_SOURCE_COLUMN = "MERGED_SOURCE_COLUMN";
    private static final String MERGE_ERROR = "MERGE_ERROR";
    /** A matched flag's name after the part's qualifier; no dataset column is spelled so. */
    private static final String MATCHED = ".#matched";
    /** Ends each component of a composite key. */
    private static final char SEP = '\u0001';
    private static final IDataValue TRUE = DataValueSupport.getAsDataValue(Boolean.TRUE, DataValueType.BOOLEAN);
    private static final IDataValue FALSE = DataValueSupport.getAsDataValue(Boolean.FALSE, DataValueType.BOOLEAN);

    private MergedTables() {
    }

    /** The merged view of the request; a merge the data or the request cannot support throws MergeException. */
    public static MergedTable build(MergeRequest aRequest) {
        return new Merge(aRequest).run();
    }

    /** View row to row of a source table, -1 where the source supplies nothing; remapped as the view expands. */
    private static final class RowMap {
        private int[] rows;

        RowMap(int[] aRows) {
            rows = aRows;
        }
    }

    /** The records one primary row is linked to: link i is row {@code rows[i]} of part {@code parts[i]}. */
    private record Links(int[] parts, int[] rows) {
        static final Links NONE = new Links(new int[0], new int[0]);

        static Links of(int aPart, List<Integer> aRows) {
            int[] parts = new int[aRows.size()];
            Arrays.fill(parts, aPart);
            return new Links(parts, aRows.stream().mapToInt(Integer::intValue).toArray());
        }

        int size() {
            return rows.length;
        }
    }

    /** One qualifier (QNAM) of a supplemental family: its value per parent row, null where none. */
    private static final class Qualifier {
        private final String name;
        private final String label;
        private final IDataValue[] values;
        private @Nullable String conflict;

        Qualifier(String aName, String aLabel, int aParentRows) {
            name = aName;
            label = aLabel;
            values = new IDataValue[aParentRows];
        }

        /** Sets a parent row's value; a second, different value flags the qualifier (the first one stays). */
        void set(int aRow, IDataValue aValue, String aSupp, String aParent) {
            IDataValue earlier = values[aRow];
            if (earlier == null) {
                values[aRow] = aValue;
            } else if (conflict == null && !Objects.equals(earlier.getValueAsString(), aValue.getValueAsString())) {
                conflict = aSupp + " gives the " + aParent + " record at row " + (aRow + 1) + " two values of " + name
                        + " ('" + earlier.getValueAsString() + "' and '" + aValue.getValueAsString()
                        + "'); keep one " + name + " record per parent record";
            }
        }
    }

    /** A column of cells held in an array; null cells are missing. */
    private static final class ValuesColumn extends AbstractDataTableColumn {
        private final IDataValue[] values;

        ValuesColumn(int aIndex, IDataValue[] aValues) {
            super(aIndex);
            values = aValues;
        }

        @Override
        public long getRowCount() {
            return values.length;
        }

        @Override
        public @Nullable Object getValue(long aRow) {
            return getDataValue(aRow).getValue();
        }

        @Override
        public IDataValue getDataValue(long aRow) {
            IDataValue cell = values[(int) aRow];
            return cell != null ? cell : DataValueSupport.defaultForType(DataValueType.STRING);
        }
    }

    /** Reads the composite join key of a row: one token per key column, typed ones tagged with their kind. */
    private record KeyReader(IDataTable table, int[] columns, boolean typed) {

        /** The key, or null when a component is blank and blanks do not match. */
        @Nullable String key(int aRow, boolean aKeepBlank) {
            StringBuilder key = new StringBuilder();
            for (int column : columns) {
                boolean numeric = typed && isNumeric(table, column);
                String token = token(table, column, aRow, numeric);
                if (token.isEmpty() && !aKeepBlank) {
                    return null;
                }
                // Typed keys of different kinds never match: a number 1 is no text "1".
                if (typed && !token.isEmpty()) {
                    key.append(numeric ? 'N' : 'C');
                }
                key.append(token).append(SEP);
            }
            return key.toString();
        }
    }

    /** The state of one merge: the view's columns and parts so far, and the row maps its columns read through. */
    private static final class Merge {
        private final MergeRequest request;
        private final IDataTable primary;
        private final String primaryName;
        /** View row to primary row. */
        private final RowMap base;
        private final List<RowMap> maps = new ArrayList<>();
        private final List<DataTableColumnMeta> metas = new ArrayList<>();
        private final List<MergedTable.Cells> cells = new ArrayList<>();
        private final List<MergedPart> parts = new ArrayList<>();
        private final Set<String> suppQnams = new LinkedHashSet<>();
        private final Map<String, Optional<IDataTable>> resolved = new HashMap<>();
        private final Map<IDataTable, Map<String, Map<String, List<Integer>>>> indexes = new IdentityHashMap<>();
        private boolean rowMapped;

        Merge(MergeRequest aRequest) {
            request = aRequest;
            primary = aRequest.getPrimary();
            primaryName = nameOf(primary);
            base = new RowMap(IntStream.range(0, Math.toIntExact(primary.getRowCount())).toArray());
            maps.add(base);
        }

        MergedTable run() {
            // The cells read through locals, so a view does not hold on to the merge's indexes.
            IDataTable head = primary;
            RowMap rows = base;
            DataTableColumnMeta[] own = head.getMetaData().getColumns();
            for (int c = 0; c < own.length; c++) {
                int column = c;
                metas.add(DataTableColumnMeta.builderFrom(own[c]).index(c).build());
                cells.add(v -> cell(head, column, rows.rows[v]));
            }
            parts.add(new MergedPart(MergeKind.PRIMARY, primaryName, primaryName, 0, own.length, -1));
            if (request.getSupp() != null) {
                primarySupp(request.getSupp());
            }
            for (KeyedMergeSpec spec : request.getKeyed()) {
                keyed(spec);
            }
            if (request.getChild() != null) {
                child(request.getChild());
            }
            if (request.getRelrec() != null) {
                relrec(request.getRelrec());
            }
            DataTableMeta meta = primary.getMetaData().toBuilder()
                    .columns(metas.toArray(DataTableColumnMeta[]::new)).build();
            return new MergedTable(meta, primary, base.rows, rowMapped, cells, parts, suppQnams);
        }

        private @Nullable IDataTable resolve(String aName) {
            return resolved.computeIfAbsent(aName, n -> Optional.ofNullable(request.getResolver().resolve(n)))
                    .orElse(null);
        }

        private void addColumn(DataTableColumnMeta aTemplate, String aName, @Nullable String aSource, MergeKind aKind,
                @Nullable String aError, MergedTable.Cells aCells) {
            Map<String, Object> data = new HashMap<>(aTemplate.getMetaData());
            data.put(MERGE_KIND, aKind.name());
            if (aSource != null) {
                data.put(MERGED_SOURCE_COLUMN, aSource);
            }
            if (aError != null) {
                data.put(MERGE_ERROR, aError);
            }
            metas.add(DataTableColumnMeta.builderFrom(aTemplate).index(metas.size()).name(aName).metaData(Map.copyOf(data))
                    .build());
            cells.add(aCells);
        }

        /** Adds the part's matched flag when the request asks for flags; its index, else -1. */
        private int flag(String aQualifier, MergeKind aKind, IntPredicate aMatched) {
            if (!request.isMatchedFlags()) {
                return -1;
            }
            String name = aQualifier + MATCHED;
            addColumn(DataTableColumnMeta.builder().name(name).type(DataValueType.BOOLEAN).build(), name, null, aKind,
                    null, v -> aMatched.test(v) ? TRUE : FALSE);
            return metas.size() - 1;
        }

        /** Adds every column of aTable as a part read through aMap, flagged where aErrors says. */
        private void addPart(MergeKind aKind, String aQualifier, String aSource, IDataTable aTable, RowMap aMap,
                Map<Integer, String> aErrors) {
            int first = metas.size();
            DataTableColumnMeta[] own = aTable.getMetaData().getColumns();
            for (int c = 0; c < own.length; c++) {
                int column = c;
                addColumn(own[c], aQualifier + "." + own[c].getName(), own[c].getName(), aKind, aErrors.get(c),
                        v -> cell(aTable, column, aMap.rows[v]));
            }
            int flag = flag(aQualifier, aKind, v -> aMap.rows[v] >= 0);
            parts.add(new MergedPart(aKind, aSource, aQualifier, first, metas.size() - first, flag));
        }

        /**
         * Repeats each view row once per link of its primary row, the link setting its part's row; a row without
         * links stays once, unlinked, under LEFT and goes under INNER. Returns the row maps of the linked parts.
         */
        private RowMap[] expand(Links[] aByPrimary, int aParts, JoinType aJoin) {
            int[] rows = base.rows;
            int total = 0;
            for (int row : rows) {
                int links = aByPrimary[row].size();
                total += links > 0 ? links : aJoin == JoinType.LEFT ? 1 : 0;
            }
            int[] from = new int[total];
            int[][] linked = new int[aParts][total];
            for (int[] part : linked) {
                Arrays.fill(part, -1);
            }
            int at = 0;
            for (int v = 0; v < rows.length; v++) {
                Links links = aByPrimary[rows[v]];
                if (links.size() == 0 && aJoin == JoinType.LEFT) {
                    from[at++] = v;
                }
                for (int i = 0; i < links.size(); i++) {
                    linked[links.parts()[i]][at] = links.rows()[i];
                    from[at++] = v;
                }
            }
            if (total != rows.length || !Arrays.equals(from, IntStream.range(0, total).toArray())) {
                rowMapped = true;
                for (RowMap map : maps) {
                    int[] old = map.rows;
                    map.rows = Arrays.stream(from).map(v -> old[v]).toArray();
                }
            }
            RowMap[] out = new RowMap[aParts];
            for (int p = 0; p < aParts; p++) {
                out[p] = new RowMap(linked[p]);
                maps.add(out[p]);
            }
            return out;
        }

        /** Refuses links that break a declared "one" side: a primary record linked to several records of a part,
         *  or a part's record linked from several primary records. */
        private void checkCardinality(@Nullable Cardinality aDeclared, String aWhat, List<String> aPartNames,
                Links[] aByPrimary, IntFunction<String> aDescribe) {
            if (aDeclared == null || aDeclared == Cardinality.MANY_TO_MANY) {
                return;
            }
            String declared = aWhat + " is declared " + aDeclared + ", but ";
            String fix = "; correct the data or declare a cardinality that allows it";
            Map<Long, Integer> linkedFrom = new HashMap<>();
            for (int p = 0; p < aByPrimary.length; p++) {
                Links links = aByPrimary[p];
                int[] perPart = new int[aPartNames.size()];
                for (int i = 0; i < links.size(); i++) {
                    int part = links.parts()[i];
                    if (aDeclared.partnerUnique() && ++perPart[part] > 1) {
                        throw new MergeException(declared + aDescribe.apply(p) + " of " + primaryName
                                + " matches more than one record of " + aPartNames.get(part) + fix);
                    }
                    Integer earlier = aDeclared.primaryUnique()
                            ? linkedFrom.putIfAbsent(((long) part << 32) | links.rows()[i], p) : null;
                    if (earlier != null && earlier != p) {
                        throw new MergeException(declared + aDescribe.apply(earlier) + " and " + aDescribe.apply(p)
                                + " of " + primaryName + " match the same record of " + aPartNames.get(part)
                                + " (row " + (links.rows()[i] + 1) + ")" + fix);
                    }
                }
            }
        }

        private void keyed(KeyedMergeSpec aSpec) {
            String dataset = aSpec.getDataset();
            String entry = "the Match_Datasets entry " + aSpec.getQualifier();
            IDataTable partner = resolve(dataset);
            if (partner == null) {
                throw new MergeException("the dataset " + dataset + " that " + entry
                        + " joins is not in the study; add it or remove the entry");
            }
            Map<Integer, String> errors = new HashMap<>();
            if (aSpec.getSupp() != null) {
                partner = withQualifiers(partner, aSpec.getSupp(), errors);
            }
            // Keys a side lacks are dropped; the caller warns about them.
            List<String> keyNames = new ArrayList<>();
            List<int[]> pairs = new ArrayList<>();
            for (KeyColumn key : aSpec.getKeys()) {
                int left = column(primary, key.left());
                int right = column(partner, key.right());
                if (left >= 0 && right >= 0) {
                    keyNames.add(key.left());
                    pairs.add(new int[] {left, right});
                }
            }
            if (pairs.isEmpty()) {
                throw new MergeException("no join key of " + entry + " (" + aSpec.getKeys().stream()
                        .map(k -> KeyDropWarning.keyText(k.left(), k.right())).toList() + ") is a column of both "
                        + primaryName + " and " + dataset + "; name a key both datasets carry");
            }
            boolean typed = !aSpec.isJoinAsString();
            KeyReader onPrimary = new KeyReader(primary, pairs.stream().mapToInt(p -> p[0]).toArray(), typed);
            KeyReader onPartner = new KeyReader(partner, pairs.stream().mapToInt(p -> p[1]).toArray(), typed);
            Map<String, List<Integer>> index = new HashMap<>();
            BitSet mask = aSpec.getPartnerMask();
            for (int r = 0; r < rowsOf(partner); r++) {
                String key = mask == null || mask.get(r) ? onPartner.key(r, aSpec.isKeepMissings()) : null;
                if (key != null) {
                    index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
                }
            }
            Links[] byPrimary = new Links[rowsOf(primary)];
            for (int p = 0; p < byPrimary.length; p++) {
                String key = onPrimary.key(p, aSpec.isKeepMissings());
                byPrimary[p] = key == null ? Links.NONE : Links.of(0, index.getOrDefault(key, List.of()));
            }
            IntFunction<String> describe = p -> {
                StringBuilder text = new StringBuilder("the record at row " + (p + 1) + " (");
                for (int k = 0; k < keyNames.size(); k++) {
                    IDataValue cell = primary.getDataValue(p, pairs.get(k)[0]);
                    text.append(k == 0 ? "" : ", ").append(keyNames.get(k)).append('=')
                            .append(cell.isMissingOrInvalid() ? "(missing)" : cell.getValueAsString());
                }
                return text.append(')').toString();
            };
            checkCardinality(aSpec.getCardinality(), entry, List.of(dataset), byPrimary, describe);
            if (!aSpec.isTypeChecked()) {
                byPrimary = firstMatches(byPrimary, partner, dataset, describe, errors);
            }
            addPart(MergeKind.KEYED, aSpec.getQualifier(), dataset, partner,
                    expand(byPrimary, 1, aSpec.getJoinType())[0], errors);
        }

        /** Keeps one view row per primary row, reading its first match; a column on which several matches of one
         *  row disagree is flagged. */
        private Links[] firstMatches(Links[] aByPrimary, IDataTable aPartner, String aDataset,
                IntFunction<String> aDescribe, Map<Integer, String> aErrors) {
            Links[] out = aByPrimary.clone();
            for (int p = 0; p < out.length; p++) {
                Links links = out[p];
                if (links.size() < 2) {
                    continue;
                }
                for (int c = 0; c < aPartner.getColumnCount(); c++) {
                    Object first = aPartner.getDataValue(links.rows()[0], c).getValue();
                    for (int i = 1; i < links.size() && !aErrors.containsKey(c); i++) {
                        if (!Objects.equals(first, aPartner.getDataValue(links.rows()[i], c).getValue())) {
                            aErrors.put(c, links.size() + " records of " + aDataset + " with different values match "
                                    + aDescribe.apply(p) + " of " + primaryName
                                    + "; give the entry keys that identify one record");
                        }
                    }
                }
                out[p] = new Links(new int[] {links.parts()[0]}, new int[] {links.rows()[0]});
            }
            return out;
        }

        private void primarySupp(SuppMergeSpec aSpec) {
            List<Qualifier> qualifiers = qualifiers(primary, aSpec);
            String source = aSpec.getSuppDatasets().isEmpty() ? "SUPP" + primaryName : aSpec.getSuppDatasets().get(0);
            int first = metas.size();
            RowMap rows = base;
            for (Qualifier q : qualifiers) {
                suppQnams.add(q.name);
                addColumn(DataTableColumnMeta.builder().name(q.name).label(q.label).build(), q.name, q.name,
                        MergeKind.SUPP, q.conflict, v -> q.values[rows.rows[v]]);
            }
            int flag = flag(source, MergeKind.SUPP,
                    v -> qualifiers.stream().anyMatch(q -> q.values[rows.rows[v]] != null));
            parts.add(new MergedPart(MergeKind.SUPP, source, source, first, metas.size() - first, flag));
        }

        /** The parent with its supplemental qualifiers as further columns; conflicts go to aErrors by column. */
        private IDataTable withQualifiers(IDataTable aParent, SuppMergeSpec aSpec, Map<Integer, String> aErrors) {
            List<Qualifier> qualifiers = qualifiers(aParent, aSpec);
            int own = aParent.getColumnCount();
            DataTableColumnMeta[] columnMetas = Arrays.copyOf(aParent.getMetaData().getColumns(), own + qualifiers.size());
            IDataTableColumn[] columns = new IDataTableColumn[columnMetas.length];
            for (int c = 0; c < columns.length; c++) {
                if (c < own) {
                    columns[c] = aParent.getColumn(c);
                    continue;
                }
                Qualifier q = qualifiers.get(c - own);
                columnMetas[c] = DataTableColumnMeta.builder().index(c).name(q.name).label(q.label).build();
                columns[c] = new ValuesColumn(c, q.values);
                if (q.conflict != null) {
                    aErrors.put(c, q.conflict);
                }
            }
            return new ColumnCachedDataTable(aParent.getMetaData().toBuilder().columns(columnMetas).build(), columns);
        }

        /** The qualifiers the supplemental datasets give the parent's records, in first-seen QNAM order. */
        private List<Qualifier> qualifiers(IDataTable aParent, SuppMergeSpec aSpec) {
            String parentName = nameOf(aParent);
            List<KeyColumn> keys = aSpec.getKeys() != null ? aSpec.getKeys()
                    : subjectKeys().stream().map(KeyColumn::of).toList();
            Map<String, Qualifier> byName = new LinkedHashMap<>();
            for (String name : aSpec.getSuppDatasets()) {
                IDataTable supp = resolve(name);
                int qnam = supp == null ? -1 : column(supp, "QNAM");
                int qval = supp == null ? -1 : column(supp, "QVAL");
                if (supp == null || qnam < 0 || qval < 0) {
                    throw new MergeException("the supplemental dataset " + name + " of " + parentName
                            + (supp == null ? " is not in the study" : " has no QNAM or no QVAL column")
                            + "; correct the dataset or declare Supp_Merge: false");
                }
                int qlabel = column(supp, "QLABEL");
                int idvar = column(supp, "IDVAR");
                int idvarval = column(supp, "IDVARVAL");
                List<String> names = new ArrayList<>();
                List<Integer> subject = new ArrayList<>();
                for (KeyColumn key : keys) {
                    int c = column(supp, key.right());
                    if (c >= 0) {
                        names.add(key.left());
                        subject.add(c);
                    }
                }
                for (int r = 0; r < rowsOf(supp); r++) {
                    String qn = text(supp, qnam, r);
                    if (qn.isEmpty()) {
                        continue;
                    }
                    int row = r;
                    Qualifier q = byName.computeIfAbsent(qn, k -> new Qualifier(k,
                            qlabel < 0 || text(supp, qlabel, row).isEmpty() ? k : text(supp, qlabel, row),
                            rowsOf(aParent)));
                    IDataValue cell = supp.getDataValue(r, qval);
                    IDataValue value = DataValueSupport.getAsDataValue(
                            cell.isMissingOrInvalid() ? null : cell.getValueAsString(), DataValueType.STRING);
                    for (int target : pointed(aParent, names, tokens(supp, subject, r),
                            idvar < 0 ? "" : text(supp, idvar, r), idvarval < 0 ? "" : text(supp, idvarval, r))) {
                        q.set(target, value, name, parentName);
                    }
                }
            }
            return List.copyOf(byName.values());
        }

        private void child(ChildMergeSpec aSpec) {
            String fixed = aSpec.getParentDataset();
            int idvar = column(primary, aSpec.getIdvarColumn());
            int idvarval = column(primary, aSpec.getIdvarvalColumn());
            int rdomain = fixed == null ? column(primary, aSpec.getRdomainColumn()) : -1;
            if (idvar < 0 || idvarval < 0 || fixed == null && rdomain < 0) {
                throw new MergeException(primaryName + " cannot be joined to its parent records: it needs the columns "
                        + aSpec.getIdvarColumn() + ", " + aSpec.getIdvarvalColumn()
                        + (fixed == null ? " and " + aSpec.getRdomainColumn() : ""));
            }
            List<String> names = new ArrayList<>();
            List<Integer> subject = new ArrayList<>();
            for (String key : aSpec.getSubjectKeys()) {
                int c = column(primary, key);
                if (c >= 0) {
                    names.add(key);
                    subject.add(c);
                }
            }
            Related parents = new Related();
            Links[] byPrimary = new Links[rowsOf(primary)];
            for (int p = 0; p < byPrimary.length; p++) {
                String domain = fixed != null ? fixed : text(primary, rdomain, p);
                int part = domain.isEmpty() || resolve(domain) == null ? -1 : parents.partOf(domain);
                byPrimary[p] = part < 0 ? Links.NONE : Links.of(part, pointed(parents.tables.get(part), names,
                        tokens(primary, subject, p), text(primary, idvar, p), text(primary, idvarval, p)));
            }
            checkCardinality(aSpec.getCardinality(), "the child join of " + primaryName, parents.qualifiers, byPrimary,
                    p -> "the record at row " + (p + 1));
            parents.add(MergeKind.CHILD, expand(byPrimary, parents.tables.size(), aSpec.getJoinType()));
        }

        private void relrec(RelrecPartSpec aSpec) {
            String domain = Objects.requireNonNullElse(request.getPrimaryDomain(), primaryName);
            IDataTable relrec = resolve(aSpec.getRelrecDataset());
            Related related = new Related();
            Map<Integer, Set<Long>> links = new HashMap<>();
            if (relrec != null) {
                int rdomain = column(relrec, "RDOMAIN");
                int relid = column(relrec, "RELID");
                int idvar = column(relrec, "IDVAR");
                int idvarval = column(relrec, "IDVARVAL");
                if (rdomain < 0 || relid < 0) {
                    throw new MergeException(aSpec.getRelrecDataset()
                            + " has no RDOMAIN or no RELID column, so it relates no records; correct the dataset");
                }
                List<String> names = new ArrayList<>();
                List<Integer> subject = new ArrayList<>();
                for (String key : subjectKeys()) {
                    if (column(relrec, key) >= 0) {
                        names.add(key);
                        subject.add(column(relrec, key));
                    }
                }
                // The records of one relationship: same RELID and, record by record, the same subject; a
                // relationship between whole datasets has no subject.
                Map<String, List<Integer>> relationships = new LinkedHashMap<>();
                for (int r = 0; r < rowsOf(relrec); r++) {
                    String id = text(relrec, relid, r);
                    if (!id.isEmpty() && !text(relrec, rdomain, r).isEmpty()) {
                        relationships.computeIfAbsent(id + SEP + String.join("" + SEP, tokens(relrec, subject, r)),
                                k -> new ArrayList<>()).add(r);
                    }
                }
                for (List<Integer> records : relationships.values()) {
                    List<Integer> own = records.stream()
                            .filter(r -> text(relrec, rdomain, r).equalsIgnoreCase(domain)).toList();
                    if (own.isEmpty()) {
                        continue;
                    }
                    for (int f : records) {
                        String other = text(relrec, rdomain, f);
                        IDataTable table = resolve(other);
                        if (other.equalsIgnoreCase(domain) || table == null) {
                            continue;
                        }
                        if (aSpec.isIncludeUnmatchedDomains()) {
                            related.partOf(other);
                        }
                        for (int e : own) {
                            List<String> tokens = tokens(relrec, subject, e);
                            String ownIdvar = idvar < 0 ? "" : text(relrec, idvar, e);
                            String otherIdvar = idvar < 0 ? "" : text(relrec, idvar, f);
                            if (tokens.stream().allMatch(String::isEmpty)) {
                                // Whole datasets: a record relates to the other's records of its subject whose
                                // IDVAR column holds its own IDVAR value.
                                int pointer = column(primary, ownIdvar);
                                List<Integer> primarySubject = names.stream().map(n -> column(primary, n)).toList();
                                for (int p = 0; pointer >= 0 && p < rowsOf(primary); p++) {
                                    link(links, related, other, p, pointed(table, names,
                                            tokens(primary, primarySubject, p), otherIdvar, text(primary, pointer, p)));
                                }
                            } else {
                                List<Integer> targets = pointed(table, names, tokens(relrec, subject, f), otherIdvar,
                                        idvarval < 0 ? "" : text(relrec, idvarval, f));
                                for (int p : pointed(primary, names, tokens, ownIdvar,
                                        idvarval < 0 ? "" : text(relrec, idvarval, e))) {
                                    link(links, related, other, p, targets);
                                }
                            }
                        }
                    }
                }
            }
            Links[] byPrimary = new Links[rowsOf(primary)];
            for (int p = 0; p < byPrimary.length; p++) {
                long[] pairs = links.getOrDefault(p, Set.of()).stream().mapToLong(Long::longValue).toArray();
                byPrimary[p] = new Links(Arrays.stream(pairs).mapToInt(l -> (int) (l >>> 32)).toArray(),
                        Arrays.stream(pairs).mapToInt(l -> (int) l).toArray());
            }
            checkCardinality(aSpec.getCardinality(), "the RELREC relationship of " + domain, related.qualifiers,
                    byPrimary, p -> "the record at row " + (p + 1));
            related.add(MergeKind.RELREC, expand(byPrimary, related.tables.size(), aSpec.getJoinType()));
        }

        private static void link(Map<Integer, Set<Long>> aLinks, Related aRelated, String aDomain, int aPrimaryRow,
                List<Integer> aRows) {
            if (aRows.isEmpty()) {
                return;
            }
            long part = aRelated.partOf(aDomain);
            Set<Long> links = aLinks.computeIfAbsent(aPrimaryRow, p -> new LinkedHashSet<>());
            for (int row : aRows) {
                links.add(part << 32 | row);
            }
        }

        /** The datasets a child or RELREC merge relates the primary to, one part each, in first-seen order. */
        private final class Related {
            private final Map<String, Integer> byName = new HashMap<>();
            private final List<String> qualifiers = new ArrayList<>();
            private final List<IDataTable> tables = new ArrayList<>();

            /** The part of a dataset the merge resolves. */
            int partOf(String aName) {
                return byName.computeIfAbsent(aName.toUpperCase(Locale.ROOT), n -> {
                    qualifiers.add(aName);
                    tables.add(Objects.requireNonNull(resolve(aName)));
                    return tables.size() - 1;
                });
            }

            void add(MergeKind aKind, RowMap[] aMaps) {
                for (int d = 0; d < tables.size(); d++) {
                    addPart(aKind, qualifiers.get(d), nameOf(tables.get(d)), tables.get(d), aMaps[d], Map.of());
                }
            }
        }

        /** The subject of supplemental and relationship records; pooled SEND records name a POOLID instead. */
        private List<String> subjectKeys() {
            return request.getStandard() == MergeStandard.SEND ? List.of("USUBJID", "POOLID") : List.of("USUBJID");
        }

        /**
         * The rows of aTarget a pointer names: the rows of the subject (aNames holding aTokens; names the target lacks
         * are left out) whose IDVAR column holds IDVARVAL, or every row of the subject when IDVAR is blank.
         */
        private List<Integer> pointed(IDataTable aTarget, List<String> aNames, List<String> aTokens, String aIdvar,
                String aIdvarval) {
            List<Integer> columns = new ArrayList<>();
            StringBuilder probe = new StringBuilder();
            for (int i = 0; i < aNames.size(); i++) {
                int c = column(aTarget, aNames.get(i));
                if (c >= 0) {
                    columns.add(c);
                    probe.append(aTokens.get(i)).append(SEP);
                }
            }
            if (!aIdvar.isEmpty()) {
                int c = column(aTarget, aIdvar);
                String token = c < 0 ? null : JoinToken.normalize(aIdvarval, isNumeric(aTarget, c));
                if (token == null || token.isEmpty()) {
                    return List.of();
                }
                columns.add(c);
                probe.append(token).append(SEP);
            }
            return index(aTarget, columns, !aIdvar.isEmpty()).getOrDefault(probe.toString(), List.of());
        }

        /** The rows of a table by their tokens in the columns, the last one numeric for a pointer into a number
         *  column; built once per table and columns. */
        private Map<String, List<Integer>> index(IDataTable aTable, List<Integer> aColumns, boolean aPointer) {
            return indexes.computeIfAbsent(aTable, t -> new HashMap<>()).computeIfAbsent(aColumns + "/" + aPointer,
                    k -> {
                        Map<String, List<Integer>> index = new HashMap<>();
                        int last = aColumns.size() - 1;
                        for (int r = 0; r < rowsOf(aTable); r++) {
                            StringBuilder key = new StringBuilder();
                            for (int i = 0; i <= last; i++) {
                                int c = aColumns.get(i);
                                key.append(token(aTable, c, r, aPointer && i == last && isNumeric(aTable, c)))
                                        .append(SEP);
                            }
                            index.computeIfAbsent(key.toString(), x -> new ArrayList<>()).add(r);
                        }
                        return index;
                    });
        }
    }

    /** The cell of a source row, null where the row is none or the source supplies nothing. */
    private static @Nullable IDataValue cell(IDataTable aTable, int aColumn, int aRow) {
        return aRow < 0 || !aTable.isSupplied(aRow, aColumn) ? null : aTable.getDataValue(aRow, aColumn);
    }

    /** The join token of a cell, "" for a missing or blank one. */
    private static String token(IDataTable aTable, int aColumn, int aRow, boolean aNumeric) {
        IDataValue cell = aTable.getDataValue(aRow, aColumn);
        String token = cell.isMissingOrInvalid() ? null : JoinToken.normalize(cell.getValueAsString(), aNumeric);
        return token == null ? "" : token;
    }

    private static String text(IDataTable aTable, int aColumn, int aRow) {
        return token(aTable, aColumn, aRow, false);
    }

    /** The texts of a row's cells in the columns; "" where a column is absent (-1). */
    private static List<String> tokens(IDataTable aTable, List<Integer> aColumns, int aRow) {
        return aColumns.stream().map(c -> c < 0 ? "" : text(aTable, c, aRow)).toList();
    }

    private static boolean isNumeric(IDataTable aTable, int aColumn) {
        DataValueType type = aTable.getMetaData().getColumn(aColumn).getType();
        return type == DataValueType.LONG || type == DataValueType.DOUBLE;
    }

    /** The column of the name; a pointer written in another letter case finds it too. */
    private static int column(IDataTable aTable, String aName) {
        DataTableMeta meta = aTable.getMetaData();
        int column = meta.getColumnIndex(aName);
        for (int c = 0; column < 0 && c < meta.getColumnCount(); c++) {
            column = meta.getColumn(c).getName().equalsIgnoreCase(aName) ? c : -1;
        }
        return column;
    }

    private static int rowsOf(IDataTable aTable) {
        return Math.toIntExact(aTable.getRowCount());
    }

    private static String nameOf(IDataTable aTable) {
        return Objects.requireNonNullElse(aTable.getMetaData().getName(), "");
    }
}
