package net.ralsania.corej.core.expr;

/** The shape of a column reference. */
public enum OperandKind {
  /** A concrete column name. */
  COLUMN,
  /** A wildcard column name, such as {@code --X} or {@code xx}. */
  WILDCARD_COLUMN,
  /** A reference to an earlier operation's output. */
  OPERATION_REF,
  /** A dotted reference, {@code <prefix>.<column>}. */
  DOTTED_REF,
  /** An operation's matched flag. */
  MATCHED_FLAG,
  /** A built-in variable, {@code $<name>}, read at run time. */
  BUILTIN
}
