package net.ralsania.corej.core.metadata.store;

import org.jspecify.annotations.Nullable;

/**
 * Where a store came from: the seed source ({@code pickle}) and its provenance, when it was written, the CDISC
 * Library API it stands in for, the errata register digest and the supplements {@code provenanceRef}.
 *
 * @param format the store layout version; a reader refuses any other
 */
public record StoreManifest(int format, String source, @Nullable String provenance, String created,
        @Nullable String apiUrl, String errataDigest, String supplementsRef) {

    /** The layout {@link ZipMetadataStore} writes and reads. */
    public static final int FORMAT = 1;
}
