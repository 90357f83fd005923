package net.ralsania.corej.core.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

import net.ralsania.corej.core.model.MatchDataset;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.datatable.AbstractDataTableColumn;
import net.ralsania.datatable.DataTableColumnMeta;
import net.ralsania.datatable.IDataTable;
import net.ralsania.datatable.IDataTableColumn;
import net.ralsania.datatable.impl.databuffer.DataBufferFactory;
import net.ralsania.datatable.impl.databuffer.IDataBufferNumeric;
import net.ralsania.datatable.merge.Cardinality;
import net.ralsania.datatable.merge.ChildMergeSpec;
import net.ralsania.datatable.merge.JoinType;
import net.ralsania.datatable.merge.KeyColumn;
import net.ralsania.datatable.merge.KeyDropWarning;
import net.ralsania.datatable.merge.KeyedMergeSpec;
import net.ralsania.datatable.merge.MergeException;
import net.ralsania.datatable.merge.MergeKind;
import net.ralsania.datatable.merge.MergeRequest;
import net.ralsania.datatable.merge.MergeStandard;
import net.ralsania.datatable.merge.MergedPart;
import net.ralsania.datatable.merge.MergedTable;
import net.ralsania.datatable.merge.MergedTables;
import net.ralsania.datatable.merge.RelrecPartSpec;
import net.ralsania.datatable.merge.SuppMergeSpec;
import net.ralsania.datatable.values.IDataValue;

import org.jspecify.annotations.Nullable;

public final class MergedEvaluation {

    private MergedEvaluation() {}

    /** Tests pin a produced part to another kind. */
    private static volatile @Nullable MergeKind plantForTests;

    public static void plantForTests(@Nullable MergeKind aKind) {
        plantForTests = aKind;
    }

    private static final System.Logger LOGGER = System.getLogger(MergedEvaluation.class.getName());

    public static final String MERGE_ERROR_MESSAGE_PREFIX = "MERGE_ERROR on ";

    public static final String MERGE_REFUSED_MESSAGE_PREFIX = "merged evaluation table: ";

    /** The cache key of a merged view: the merge descriptions of the build, compared by value.
     *  Holds only descriptions - never a table or a rule. */
    record ViewKey(List<KeyedMergeSpec> keyed, List<String> supp, @Nullable List<KeyColumn> suppKeys,
            @Nullable ChildMergeSpec child, @Nullable RelrecPartSpec relrec) {

        ViewKey {
            // The lists are copied, so a key cannot change after it is stored in the cache, and
            // equality stays stable.
            keyed = List.copyOf(keyed);
            supp = List.copyOf(supp);
            suppKeys = suppKeys == null ? null : List.copyOf(suppKeys);
        }
    }

    /** A built merged view with the table to run rules against, its lookups, its flagged columns
     *  and its SUPP columns, which are resolved lazily per name first touched. */
    public static final class Built {

        private final MergedTable view;
        private final IDataTable table;

        private final Map<String, JoinLookup> lookups;

        private final List<MergedPart> parts;

        private final Set<String> suppQnams;

        private final Map<String, String> flagged;
        private final boolean suppShifted;
        private final boolean shared;

        private final boolean relrecDeclared;
        private final boolean childDeclared;

        private final ConcurrentHashMap<String, Object> suppColumns = new ConcurrentHashMap<>();

        private static final Object NONE = new Object();

        Built(
                MergedTable aView,
                IDataTable aTable,
                Map<String, JoinLookup> aLookups,
                List<MergedPart> aParts,
                Set<String> aSuppQnams,
                Map<String, String> aFlagged,
                boolean aSuppShifted,
                boolean aShared,
                boolean aRelrecDeclared,
                boolean aChildDeclared) {
            view = aView;
            table = aTable;

            // Lookups are keyed case-insensitively. Two qualifiers that differ only in case
            // collapse to one entry, and the later one wins.
            TreeMap<String, JoinLookup> joins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            joins.putAll(aLookups);
            lookups = Collections.unmodifiableMap(joins);
            parts = List.copyOf(aParts);
            suppQnams = Collections.unmodifiableSet(new LinkedHashSet<>(aSuppQnams));
            flagged = Collections.unmodifiableMap(aFlagged);
            suppShifted = aSuppShifted;
            shared = aShared;
            relrecDeclared = aRelrecDeclared;
            childDeclared = aChildDeclared;
        }

        /** Whether the build declared a relationship-record part. */
        public boolean relrecDeclared() {
            return relrecDeclared;
        }

        /** Whether the build declared a child part. */
        public boolean childDeclared() {
            return childDeclared;
        }

        /** Whether the view is the cached instance shared across rules. */
        public boolean isShared() {
            return shared;
        }

        public MergedTable view() {
            return view;
        }

        /** The table to run rules against: the primary, or a row mapping onto it when the merge
         *  maps rows. Columns are never copied. */
        public IDataTable table() {
            return table;
        }

        /** Keyed by qualifier, compared case-insensitively. */
        public Map<String, JoinLookup> lookups() {
            return lookups;
        }

        /** Merge-error messages of flagged columns, by view column name. */
        public Map<String, String> flagged() {
            return flagged;
        }

        /** The SUPP view column of the name, or null when the name is no SUPP column; a flagged
         *  column throws on resolution. */
        @Nullable IDataTableColumn suppColumn(String name) {
            // Resolution runs once per name, and the outcome is cached whether it is a column, a
            // flag message or NONE. A flagged name therefore throws on every touch, not only the
            // first.
            Object cached = suppColumns.computeIfAbsent(name, this::resolveSupp);
            if (cached instanceof String flag) {
                throw new MergeErrorReadException(name, flag);
            }
            // NONE is never a ViewColumn, so a name that is no SUPP column maps to null here.
            return cached instanceof ViewColumn column ? column : null;
        }

        /** The meta of the named SUPP column as registered, even flagged. */
        DataTableColumnMeta suppColumnMeta(String name) {
            return view.getMetaData().getColumn(view.getColumnIndex(name));
        }

        /** The SUPP QNAMs of the view. */
        public Set<String> suppQnams() {
            return suppQnams;
        }

        /** The merge part a view column is produced by, or null. */
        @Nullable MergedPart partOf(int column) {
            return partContaining(parts, column);
        }

        /** Resolves a name once: the flag message of a flagged SUPP column, the SUPP column
         *  itself, or NONE when the name is no SUPP column. */
        private Object resolveSupp(String name) {
            int idx = view.getColumnIndex(name);
            MergedPart part = idx < 0 ? null : partOf(idx);
            if (part == null || part.kind() != MergeKind.SUPP) {
                return NONE;
            }

            // The flag is looked up by the column's registered name rather than the name asked
            // for, because the view resolves names through its own index.
            String flag = flagged.get(view.getMetaData().getColumn(idx).getName());
            return flag != null ? flag : new ViewColumn(view, idx, suppShifted);
        }
    }

    /** The part whose span holds the view column, or null. */
    static @Nullable MergedPart partContaining(List<MergedPart> parts, int column) {
        for (MergedPart part : parts) {
            if (part.contains(column)) {
                return part;
            }
        }
        return null;
    }

    /** A view column; when shifted, row r reads view row (r + 1) mod rows. */
    private static final class ViewColumn extends AbstractDataTableColumn {

        private final MergedTable view;

        private final int column;

        private final boolean shifted;

        private ViewColumn(MergedTable aView, int aIndex, boolean aShifted) {
            super(aIndex);
            view = aView;
            column = aIndex;
            shifted = aShifted;
        }

        @Override
        public long getRowCount() {
            return view.getRowCount();
        }

        private long row(long aRow) {
            // Row r reads view row r + 1, and the last row wraps to row 0; for 5 rows, row 4 reads
            // row 0. Shifting only moves the read and never changes the row count.
            return shifted ? (aRow + 1) % view.getRowCount() : aRow;
        }

        @Override
        public @Nullable Object getValue(long aRow) {
            return view.getValue(row(aRow), column);
        }

        @Override
        public IDataValue getDataValue(long aRow) {
            return view.getDataValue(row(aRow), column);
        }
    }

    /** Builds without collecting key-drop warnings and without a metadata library. */
    static @Nullable Built build(
            Rule rule,
            IDataTable primary,
            IDataTable original,
            DatasetResolver resolver,
            @Nullable JoinCache joinCache,
            @Nullable String ruleId,
            @Nullable String domainPrefix) {
        return build(rule, primary, original, resolver, joinCache, ruleId, domainPrefix, null, null);
    }

    /**
     * Builds the merged view for a rule, serving keyed members, the SUPP family, and the
     * child and relationship-record parts, or returns null when there is no resolver or
     * nothing to merge.
     *
     * @param joinCache caches the view across rules when the primary is the original table;
     *     null builds a fresh {@link Built} per call
     * @param ruleId names the rule in warnings and refusals
     * @param domainPrefix the SUPP domain when none is resolved from the primary
     * @param keyDropWarnings collects warnings for key columns only one side carries; null
     *     logs them
     * @param library the metadata the Match_Filters resolve against, or null when there is none
     */
    static @Nullable Built build(
            Rule rule,
            IDataTable primary,
            IDataTable original,
            DatasetResolver resolver,
            @Nullable JoinCache joinCache,
            @Nullable String ruleId,
            @Nullable String domainPrefix,
            @Nullable List<String> keyDropWarnings,
            @Nullable MetadataProvider library) {
        // The child spec is read only when a resolver exists, while the relrec spec is read either
        // way. Without a resolver, the method still returns null before either is used.
        ChildMergeSpec child = resolver == null ? null : ChildEntries.spec(rule.getMatchDatasets(), primary);
        RelrecPartSpec relrec = RelrecEntries.spec(rule.getMatchDatasets());
        if (resolver == null) {
            return null;
        }

        ChosenSupp chosen = new ChosenSupp();
        List<KeyedMergeSpec> keyed = new ArrayList<>();

        Map<String, IDataTable> partners = new LinkedHashMap<>();
        keyedSpecs(
            rule,
            primary,
            resolver,
            ruleId,
            keyed,
            rule.isSuppMergeEnabled(),
            chosen,
            partners,
            keyDropWarnings,
            library
        );

        String dataset = Objects.requireNonNullElse(primary.getMetaData().getName(), "");

        // The domain is read from the dataset's own resolvable name. The named prefix is only
        // the fallback when no domain was resolved.
        String domain = null;
        List<String> supp = List.of();
        // A dataset with no name, or one flagged as having no supplemental data, never gets a SUPP
        // merge, and domain stays null.
        if (rule.isSuppMergeEnabled() && !dataset.isEmpty() && !DatasetIdentity.hasNoSupplemental(dataset)) {
            domain = DatasetIdentity.domainOfDataset(dataset, resolver);
            if (domain != null && !domain.isEmpty()) {
                // A family that failed to load is refused before its members are chosen, so a
                // partial family never feeds the merge.
                refuseUnloadableFamily(resolver, domain, ruleId);
                supp = chosen.add(SplitDomainResolution.suppMergeSources(resolver, primary, dataset, domain, ruleId));
            }
        }

        // Nothing to merge returns null, before collisions are checked and before any view is
        // built.
        if (keyed.isEmpty() && supp.isEmpty() && child == null && relrec == null) {
            return null;
        }

        // This runs only after both the keyed partners and the SUPP members are chosen, because it
        // compares the two sets.
        chosen.refuseCollisions(partners, resolver, ruleId);

        String primaryDomain = domain != null ? domain : domainPrefix;
        List<KeyColumn> suppKeys = rule.suppKeyColumns();
        SuppMergeSpec suppSpec =
                supp.isEmpty() ? null : SuppMergeSpec.builder().suppDatasets(supp).keys(suppKeys).build();

        net.ralsania.datatable.merge.DatasetResolver datasets = name -> {
            IDataTable member = chosen.get(name);
            // A name the SUPP merge chose is served by that exact member, and any other name falls
            // back to the resolver, which may throw.
            return member != null ? member : SplitDomainResolution.resolveTableOrThrow(resolver, name, ruleId);
        };

        MergeStandard standard = joinCache != null ? joinCache.mergeStandard() : MergeStandard.UNKNOWN;

        // The declared encodings of the keyed partners, by dataset name.
        Map<String, String> encodings = new LinkedHashMap<>();
        for (Map.Entry<String, IDataTable> partner : partners.entrySet()) {
            Object declared = partner.getValue().getMetaData().getMetaData("Encoding");
            if (declared != null) {
                encodings.put(partner.getKey(), declared.toString());
            }
        }

        // The partners the merge reads, by dataset name. The cache serves only a primary that is
        // the original table.
        Map<String, IDataTable> sources = Map.copyOf(partners);
        // Only a primary that is the original table is cached, because the key holds descriptions
        // and no table. A derived primary would share its key with a different table.
        if (joinCache != null && primary == original) {
            return joinCache.mergedView(
                new ViewKey(keyed, supp, suppKeys, child, relrec),
                () -> construct(primary, keyed, suppSpec, child, relrec, primaryDomain, standard, datasets, true,
                    encodings, sources));
        }

        return construct(primary, keyed, suppSpec, child, relrec, primaryDomain, standard, datasets, false,
            encodings, sources);
    }

    // A keyed part exists for an entry that names a dataset, is not the child entry and names its
    // keys.
    public static boolean servedAsKeyedPart(MatchDataset md) {
        return md.getName() != null
            && !Boolean.TRUE.equals(md.getChild())
            && md.getKeys() != null
            && !md.getKeys().isEmpty();
    }

    /** Builds the view and constructs the lookups from its producing parts. */
    private static Built construct(
            IDataTable dataset,
            List<KeyedMergeSpec> keyed,
            @Nullable SuppMergeSpec supp,
            @Nullable ChildMergeSpec child,
            @Nullable RelrecPartSpec relrec,
            @Nullable String primaryDomain,
            MergeStandard standard,
            net.ralsania.datatable.merge.DatasetResolver datasets,
            boolean shared,
            Map<String, String> encodings,
            Map<String, IDataTable> partners) {
        // With a child part, the merge runs on the primary with pointer tokens added. The row map
        // and the un-mapped table() then refer to that table, not to the dataset passed in.
        IDataTable primary = child == null ? dataset : ChildEntries.withPointerTokens(dataset, child, datasets);

        List<List<KeyedMergeSpec>> stages = stages(keyed);
        // The tables the merge resolved, by their own names.
        Map<String, IDataTable> mergeRead = new ConcurrentHashMap<>();
        // This records every table the merge resolves, under the table's own name, so that lookups
        // can find a source later. putIfAbsent keeps the first one seen.
        net.ralsania.datatable.merge.DatasetResolver recording = name -> {
            IDataTable found = datasets.resolve(name);
            String tableName = found == null ? null : found.getMetaData().getName();
            if (tableName != null) {
                mergeRead.putIfAbsent(tableName, found);
            }
            return found;
        };
        MergedTable view = MergedTables.build(MergeRequest.builder()
            .primary(primary)
            .primaryDomain(primaryDomain)
            .keyed(stages.get(0))
            .supp(supp)
            .child(child)
            .relrec(relrec)
            .resolver(recording)
            .matchedFlags(true)
            .standard(standard)
            .build());

        // The parts after each stage's head part, in stage order.
        List<MergedPart> parts = new ArrayList<>(view.parts().subList(1, view.parts().size()));
        Set<String> suppQnams = view.suppQnams();
        boolean rowMapped = view.isRowMapped();

        // The stage views in order; a row of the final view is traced back to the primary through
        // each of them.
        List<MergedTable> stageViews = new ArrayList<>(stages.size());
        stageViews.add(view);
        // Each later stage merges onto the view of the stage before it, so a qualified left key
        // can name a column an earlier stage added. Stages build in entry order, and reordering
        // them would break that.
        for (int s = 1; s < stages.size(); s++) {
            view = MergedTables.build(MergeRequest.builder()
                .primary(view)
                .primaryDomain(primaryDomain)
                .keyed(stages.get(s))
                .resolver(recording)
                .matchedFlags(true)
                .standard(standard)
                .build());
            parts.addAll(view.parts().subList(1, view.parts().size()));
            rowMapped |= view.isRowMapped();
            stageViews.add(view);
        }

        // The test plant is read once, so every lookup of this build agrees on its value even if
        // another thread changes it.
        MergeKind plant = plantForTests;
        IDataTable table = primary;
        // Without row mapping, the rules run straight on the primary and no row map is built.
        if (rowMapped) {
            // The row map holds ints, so a view or primary beyond the int range throws here rather
            // than truncating.
            int rows = Math.toIntExact(view.getRowCount());
            int primaryRows = Math.toIntExact(primary.getRowCount());
            // The range is 0 to primaryRows - 1, floored at 0, so an empty primary still gets the
            // valid range 0..0.
            IDataBufferNumeric rowMap = DataBufferFactory.get().createForRange(0L, Math.max(0L, primaryRows - 1L));
            rowMap.setExpectedSize(rows);
            for (int i = 0; i < rows; i++) {
                long position = i;
                // A row of the final view descends from a row of the primary only through every
                // intermediate view, one step at a time.
                for (int s = stageViews.size() - 1; s >= 0; s--) {
                    position = stageViews.get(s).primaryRowOf(position);
                }
                rowMap.addValue(position);
            }
            table = new RowMappedTable(primary, rowMap);
        }

        List<MergedPart> flat = List.copyOf(parts);
        IntFunction<@Nullable MergedPart> partOf = column -> partContaining(flat, column);

        Map<String, String> flagged = new LinkedHashMap<>();
        for (DataTableColumnMeta column : view.getMetaData().getColumns()) {
            Object flag = column.getMetaData("MERGE_ERROR");
            // Child columns are never flagged, even when they carry a MERGE_ERROR.
            if (flag != null && !MergeKind.CHILD.name().equals(column.getMetaData("MERGE_KIND"))) {
                flagged.put(column.getName(), String.valueOf(flag));
            }
        }

        Map<String, JoinLookup> lookups = new LinkedHashMap<>();
        for (MergedPart part : flat) {
            // Only keyed, child and relrec parts get a lookup; SUPP parts are read through
            // suppColumn instead.
            if (
                part.kind() != MergeKind.KEYED && part.kind() != MergeKind.CHILD && part.kind() != MergeKind.RELREC
            ) {
                continue;
            }
            // The resolved partner of the part's source, else the table the merge read under
            // that name.
            IDataTable held = partners.get(part.source());
            // A part whose source is neither a resolved partner nor a table the merge read fails
            // here with a NullPointerException.
            IDataTable source = held != null
                ? held
                : Objects.requireNonNull(mergeRead.get(part.source()), "the merge read the part's source table");
            lookups.put(
                part.qualifier(),
                new MergedViewLookup(
                    view,
                    part,
                    partOf,
                    plant == part.kind(),
                    Collections.unmodifiableMap(flagged),
                    encodings.get(part.source()),
                    source
                )
            );
        }
        return new Built(
            view,
            table,
            lookups,
            flat,
            suppQnams,
            flagged,
            plant == MergeKind.SUPP,
            shared,
            relrec != null,
            child != null
        );
    }

    /** Splits the keyed parts, in entry order, into merge stages - a part with a qualified left
     *  key closes the current stage and starts a new one. */
    private static List<List<KeyedMergeSpec>> stages(List<KeyedMergeSpec> keyed) {
        List<List<KeyedMergeSpec>> out = new ArrayList<>();
        List<KeyedMergeSpec> current = new ArrayList<>();
        for (KeyedMergeSpec spec : keyed) {
            // A chained part starts a new stage unless the current stage is empty. The keyed list
            // A, B(chained), C, D(chained) splits into [A], [B, C], [D]. An empty list yields one
            // empty stage, so stages(...).get(0) always exists.
            if (chained(spec) && !current.isEmpty()) {
                out.add(current);
                current = new ArrayList<>();
            }

            current.add(spec);
        }

        // The last stage is always added, even when it is empty.
        out.add(current);
        return out;
    }

    private static boolean chained(KeyedMergeSpec spec) {
        for (KeyColumn key : spec.getKeys()) {
            if (key.leftQualifier() != null) {
                return true;
            }
        }
        return false;
    }

    /** The supplemental datasets chosen for the merge. A merge keeps one dataset under a name, so
     *  two members differing in letter case only cannot both serve. */
    static final class ChosenSupp {

        private final TreeMap<String, IDataTable> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        /** Registers the members by their own names and returns the names, in order. */
        List<String> add(List<IDataTable> members) {
            List<String> names = new ArrayList<>(members.size());
            for (IDataTable member : members) {
                String name = Objects.requireNonNullElse(member.getMetaData().getName(), "");
                // Names are compared case-insensitively. Adding the same instance twice is
                // allowed, while a different table under a case-variant name throws.
                IDataTable earlier = byName.putIfAbsent(name, member);
                if (earlier != null && earlier != member) {
                    throw new MergeException("two supplemental datasets named " + name
                        + " (differing in letter case only) qualify this view; the merge can serve only one of them"
                        + " under the name");
                }
                names.add(name);
            }
            return names;
        }

        @Nullable IDataTable get(String name) {
            return byName.get(name);
        }

        /** A partner keyed by a name the SUPP merge also feeds a different member under - the
         *  merge cannot honour both. */
        void refuseCollisions(
                Map<String, IDataTable> partners, DatasetResolver resolver, @Nullable String ruleId) {
            for (Map.Entry<String, IDataTable> partner : partners.entrySet()) {
                IDataTable member = byName.get(partner.getKey());
                // A partner that is the very member the SUPP merge chose is no collision.
                if (member != null && member != partner.getValue()) {
                    throw new MergeException("the Match_Datasets partner " + partner.getKey()
                        + " resolves to the supplemental family (every member of " + partner.getKey()
                        + ") while the SUPP merge feeds its member " + member.getMetaData().getName()
                        + " under that name; one name cannot serve both"
                        + " \u2014 name the member or declare Supp_Merge: false");
                }
            }
        }
    }

    /** Collects a keyed merge part for every entry served as one, recording each resolved
     *  partner by dataset name. */
    private static void keyedSpecs(
            Rule rule,
            IDataTable primary,
            DatasetResolver resolver,
            @Nullable String ruleId,
            List<KeyedMergeSpec> out,
            boolean suppMerge,
            ChosenSupp chosen,
            Map<String, IDataTable> partners,
            @Nullable List<String> keyDropWarnings,
            @Nullable MetadataProvider library) {
        List<KeyColumn> suppKeys = rule.suppKeyColumns();
        List<MatchDataset> entries = rule.getMatchDatasets();
        if (entries == null) {
            return;
        }

        IdentityHashMap<MatchDataset, IDataTable> resolved = new IdentityHashMap<>();
        for (MatchDataset md : entries) {
            String name = md.getName();
            if (name == null || !servedAsKeyedPart(md)) {
                continue;
            }

            String malformedKey = md.malformedKeyElement();
            if (malformedKey != null) {
                throw new MalformedSidedKeyException(name, malformedKey);
            }

            // qualifier keeps the entry's own name unless the name holds "--". Such a name is
            // qualified by the resolved dataset name instead.
            String dsName = Objects.requireNonNull(DatasetIdentity.resolveDatasetWildcard(name, primary));
            String qualifier = name.contains("--") ? dsName : name;
            IDataTable partner = SplitDomainResolution.resolveTableOrThrow(resolver, dsName, ruleId);
            // A partner the resolver returns as null is skipped, with no part, no partner record
            // and no warning.
            if (partner == null) {
                continue;
            }

            partners.put(dsName, partner);
            if (suppMerge) {
                refuseSuppQualifierKey(md, name, primary, resolver, ruleId);
            }

            boolean expandable = JoinKeyTypes.governedByKeyTypeCheck(md);
            List<KeyGates.KeySide> sides;
            if (expandable) {
                // The key check sees the partners already resolved for earlier entries, so the
                // identity map must be filled in entry order.
                sides = KeyGates.check(primary, partner, md, entries, resolved);
                resolved.put(md, partner);
            } else {
                sides = KeyGates.sides(primary, partner, md);
            }

            List<String> left = Objects.requireNonNull(md.getKeys());
            List<String> right = md.getRightKeys();
            List<@Nullable String> qualifiers = md.keyQualifiers();
            List<KeyColumn> keys = new ArrayList<>();
            for (int i = 0; i < left.size(); i++) {
                // A right key is missing when the right list is absent or shorter than the left
                // list, and the left key is then used on both sides.
                String rightKey = right != null && i < right.size() ? right.get(i) : left.get(i);
                KeyGates.KeySide side = sides.get(i);
                if (side.oneSideOnly()) {
                    String warning = "[" + Objects.requireNonNullElse(ruleId, "?") + "] Match_Datasets "
                        + name + ": " + KeyDropWarning.format(dsName, KeyDropWarning.keyText(left.get(i), rightKey),
                        side.onRecordSide() ? side.recordDataset() : dsName);
                    if (keyDropWarnings != null) {
                        keyDropWarnings.add(warning);
                    } else {
                        LOGGER.log(System.Logger.Level.WARNING, warning);
                    }
                }

                // A qualified key joins only when its side does.
                if (side.joins() || i >= qualifiers.size() || qualifiers.get(i) == null) {
                    keys.add(Objects.equals(left.get(i), rightKey)
                        ? KeyColumn.of(left.get(i))
                        : KeyColumn.sided(left.get(i), rightKey));
                }
            }

            BitSet mask = md.getFilter() != null && !md.getFilter().isBlank()
                ? MatchFilter.mask(md, partner, ruleId, resolver, library)
                : null;
            String jt = md.getJoinType();
            // An entry not governed by the key-type check is always joined LEFT. A governed entry
            // with no join type defaults to INNER.
            JoinType joinType = !expandable
                ? JoinType.LEFT
                : net.ralsania.corej.core.model.JoinType.isAbsent(jt)
                    ? JoinType.INNER
                    : JoinType.parse(Objects.requireNonNull(jt));
            out.add(KeyedMergeSpec.builder()
                .qualifier(qualifier)
                .dataset(dsName)
                .keys(keys)
                .joinType(joinType)
                .joinAsString(md.joinKeysAsString())
                .keepMissings(md.keepMissingKeys())
                .typeChecked(expandable)
                .partnerMask(mask)
                .cardinality(Objects.requireNonNullElse(md.cardinality(), Cardinality.MANY_TO_MANY))
                .supp(suppMerge ? partnerSupp(partner, dsName, resolver, ruleId, suppKeys, chosen) : null)
                .build());
        }
    }

    /** Refuses an entry key that is not a column of the primary but a supplemental qualifier
     *  (QNAM) of one of its supplemental datasets: the key would be dropped from the join and the
     *  join would run on the remaining columns. A key the dataset carries is never refused. */
    private static void refuseSuppQualifierKey(
            MatchDataset md, String name, IDataTable primary, DatasetResolver resolver, @Nullable String ruleId) {
        String dataset = Objects.requireNonNullElse(primary.getMetaData().getName(), "");
        List<String> left = md.getKeys();
        if (left == null || dataset.isEmpty() || DatasetIdentity.hasNoSupplemental(dataset)) {
            return;
        }

        List<IDataTable> sources = null;
        for (String key : left) {
            // A key the primary carries is never checked. The SUPP sources are loaded only once,
            // and only when some key is missing from the primary.
            if (key == null || primary.getMetaData().getColumnIndex(key) >= 0) {
                continue;
            }

            if (sources == null) {
                String domain = DatasetIdentity.domainOfDataset(dataset, resolver);
                sources =
                        domain == null || domain.isEmpty()
                                ? List.of()
                                : SplitDomainResolution.suppMergeSources(resolver, primary, dataset, domain, ruleId);
            }

            for (IDataTable supp : sources) {
                if (carriesQnam(supp, key)) {
                    throw new MergeException("the key " + key + " of the Match_Datasets entry " + name
                        + " is not a column of " + dataset + " but a supplemental qualifier (QNAM) of "
                        + supp.getMetaData().getName()
                        + " \u2014 a SUPP qualifier cannot key a join yet, so the key would be dropped"
                        + " from the join (a key column the dataset lacks) and the join would run on the rest");
                }
            }
        }
    }

    private static boolean carriesQnam(IDataTable supp, String qnam) {
        int col = supp.getMetaData().getColumnIndex("QNAM");
        if (col < 0) {
            return false;
        }

        IDataTableColumn column = supp.getColumn(col);
        long rows = supp.getRowCount();
        for (long r = 0; r < rows; r++) {
            IDataValue dv = column.getDataValue(r);
            // QNAMs are compared case-insensitively after stripping whitespace, and missing or
            // invalid cells are skipped. Every row is scanned, so this is linear in the size of
            // the SUPP table.
            if (!dv.isMissingOrInvalid() && qnam.equalsIgnoreCase(dv.getValueAsString().strip())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SUPP merge for a keyed partner's own supplemental family, or null when the partner
     * has none.
     */
    private static @Nullable SuppMergeSpec partnerSupp(
            IDataTable partner,
            String dsName,
            DatasetResolver resolver,
            @Nullable String ruleId,
            @Nullable List<KeyColumn> suppKeys,
            ChosenSupp chosen) {
        if (DatasetIdentity.hasNoSupplemental(dsName)) {
            return null;
        }

        String domain = DatasetIdentity.domainOfDataset(dsName, resolver);
        if (domain == null || domain.isEmpty()) {
            return null;
        }

        refuseUnloadableFamily(resolver, domain, ruleId);
        // The partner's SUPP members go into the same chosen set as the primary's, so a case clash
        // across the two families throws too.
        List<String> supp =
                chosen.add(SplitDomainResolution.suppMergeSources(resolver, partner, dsName, domain, ruleId));
        return supp.isEmpty() ? null : SuppMergeSpec.builder().suppDatasets(supp).keys(suppKeys).build();
    }

    /** Refuses a supplemental family whose loading failed. */
    private static void refuseUnloadableFamily(DatasetResolver resolver, String domain, @Nullable String ruleId) {
        String failure = SplitDomainResolution.suppFamilyLoadFailure(resolver, domain, ruleId);
        if (failure != null) {
            throw new MergeException(failure);
        }
    }

    static String flagMessage(String column, String flag) {
        return MERGE_ERROR_MESSAGE_PREFIX + column + ": " + flag;
    }
}
