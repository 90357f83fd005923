package net.ralsania.corej.core.expr.typed;

/** A point of the level lattice: the granularity a reference or expression reads at, and whether it reads a cursor. */
public record Level(Granularity granularity, Cursor cursor) {}
