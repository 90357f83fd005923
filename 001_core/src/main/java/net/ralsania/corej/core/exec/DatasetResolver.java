package net.ralsania.corej.core.exec;

import java.util.List;

import net.ralsania.datatable.IDataTable;

import org.jspecify.annotations.Nullable;

/** The datasets of the study a rule may read besides its own, loaded when first asked for. */
public interface DatasetResolver {

    /** The dataset of the name (any letter case), null when the study has none. */
    @Nullable IDataTable resolve(String aName);

    /** The names of the study's datasets, in the library's order. */
    List<String> datasetNames();
}
