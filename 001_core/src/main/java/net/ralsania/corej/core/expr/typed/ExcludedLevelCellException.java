package net.ralsania.corej.core.expr.typed;

/** Thrown when a cell above record level reaches a position that accepts
 *  only record-level cells. */
public class ExcludedLevelCellException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Raised with the caller's message; it carries no cause.
   */
  public ExcludedLevelCellException(String message) {
    super(message);
  }
}
