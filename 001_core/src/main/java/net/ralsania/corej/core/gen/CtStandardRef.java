package net.ralsania.corej.core.gen;

import org.jspecify.annotations.Nullable;

/**
 * A controlled-terminology package a Define-XML declares ({@code def:Standard Type="CT"}).
 *
 * @param packageId the package id, e.g. {@code sdtmct-2024-09-27}
 */
public record CtStandardRef(String oid, String name, @Nullable String publishingSet, String version,
        String packageId) {
}
