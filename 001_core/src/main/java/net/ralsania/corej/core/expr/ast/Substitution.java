package net.ralsania.corej.core.expr.ast;

/** The value of a {@code SUBSTITUTION} literal ({@code s/pattern/replacement/}): the pattern source and its replacement text. */
public record Substitution(String pattern, String replacement) {}
