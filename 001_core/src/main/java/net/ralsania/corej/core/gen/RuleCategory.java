/*
 * Lists the two categories a generated rule can belong to.
 */
package net.ralsania.corej.core.gen;

public enum RuleCategory {
    WILDCARD_EXPANSION,
    SDTM_PREFIX_EXPANSION
}
