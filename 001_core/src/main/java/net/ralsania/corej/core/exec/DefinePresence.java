package net.ralsania.corej.core.exec;

/**
 * Three-state presence of Define-XML metadata for a study, so the skip predicate can tell an
 * <em>unparseable</em> Define apart from an absent one.
 */
public enum DefinePresence {

	/** Dataset-only — no {@code DefineXML} file. */
	ABSENT,

	/** A Define-XML file was supplied and parsed. */
	PARSED,

	/** A Define-XML file was supplied but could not be parsed. */
	UNPARSEABLE
}
