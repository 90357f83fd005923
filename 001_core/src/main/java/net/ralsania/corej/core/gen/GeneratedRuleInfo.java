/*
 * Pairs a rule identifier, which may be null, with its category.
 */
package net.ralsania.corej.core.gen;

import org.jspecify.annotations.Nullable;

public record GeneratedRuleInfo(@Nullable String ruleId, RuleCategory category) {}
