package net.ralsania.corej.core.model;

import net.ralsania.corej.core.expr.ast.Expr;

/** The {@code expression:} leaf: the parsed expression and its source text, which is what is written back. */
public record CheckConditionExpression(Expr expr, String source) implements CheckCondition {}
