package net.ralsania.corej.core.metadata.dictionary;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * What the installs of one {@link DictionaryInstaller} declined and noticed. The lists are live
 * and only ever appended to, in order, so a caller can take the entries one install added by
 * slicing from the sizes it recorded before it.
 */
@Getter
public final class InstallReport {

    /** Why an install was declined, one entry per declined install. */
    private final List<String> skipped = new ArrayList<>();

    /** Problems that did not stop an install. */
    private final List<String> warnings = new ArrayList<>();
}
