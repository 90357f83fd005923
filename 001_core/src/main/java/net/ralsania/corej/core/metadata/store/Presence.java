package net.ralsania.corej.core.metadata.store;

/** Answer to "can this store serve this key?" — distinct from "certainly not". */
public enum Presence {
    /** Stored, parses, loads. */
    PRESENT,
    /** Genuinely not in this store. */
    ABSENT,
    /** Stored but does not parse or does not load. */
    MALFORMED
}
