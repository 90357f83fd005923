package net.ralsania.corej.core.expr.eval;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The metadata accessors: functions reading one attribute of a variable or of the dataset, at a
 * {@link MetadataLevel}. A variable accessor takes the variable's name (the cursor's variable when none is given)
 * and optionally a level; {@code dataset=} reads another dataset's variable.
 */
public enum MetadataAttribute {
    LABEL("variable_label", Scope.VARIABLE, MetadataLevel.DATA, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    DATA_TYPE("variable_data_type", Scope.VARIABLE, MetadataLevel.DATA, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    LENGTH("variable_length", Scope.VARIABLE, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    ORDER("variable_order", Scope.VARIABLE, MetadataLevel.DATA, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    ROLE("variable_role", Scope.VARIABLE, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    CORE("variable_core", Scope.VARIABLE, MetadataLevel.LIBRARY),
    CODELIST("variable_codelist", Scope.VARIABLE, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    ORIGIN("variable_origin", Scope.VARIABLE, MetadataLevel.DEFINE),
    LABEL_TEMPLATE("label_template", Scope.VARIABLE, MetadataLevel.LIBRARY),
    DATASET_LABEL("dataset_label", Scope.DATASET, MetadataLevel.DATA, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    DATASET_CLASS("dataset_class", Scope.DATASET, MetadataLevel.DEFINE, MetadataLevel.LIBRARY),
    DATASET_STRUCTURE("dataset_structure", Scope.DATASET, MetadataLevel.DEFINE, MetadataLevel.LIBRARY);

    /** What an accessor describes. */
    public enum Scope {
        VARIABLE, DATASET
    }

    private final String functionName;
    private final Scope scope;
    private final Set<MetadataLevel> levels;

    MetadataAttribute(String aFunctionName, Scope aScope, MetadataLevel aFirst, MetadataLevel... aRest) {
        functionName = aFunctionName;
        scope = aScope;
        levels = EnumSet.of(aFirst, aRest);
    }

    public String functionName() {
        return functionName;
    }

    public Scope scope() {
        return scope;
    }

    /** The levels the attribute is read at, in cascade order. */
    public List<MetadataLevel> supportedLevels() {
        return List.copyOf(levels);
    }

    public boolean supports(MetadataLevel aLevel) {
        return levels.contains(aLevel);
    }

    /** The accessor a function name spells, null for any other name. */
    public static @Nullable MetadataAttribute fromFunction(String aName) {
        for (MetadataAttribute attribute : values()) {
            if (attribute.functionName.equals(aName)) {
                return attribute;
            }
        }
        return null;
    }
}
