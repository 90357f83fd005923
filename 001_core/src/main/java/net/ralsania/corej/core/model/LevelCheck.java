package net.ralsania.corej.core.model;

import org.jspecify.annotations.Nullable;

/** One level of a rule's {@code Check}: the condition that raises a finding at that severity. */
public record LevelCheck(@Nullable CheckCondition condition) {}
