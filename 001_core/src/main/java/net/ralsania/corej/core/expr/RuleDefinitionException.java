package net.ralsania.corej.core.expr;

/** A rule whose definition cannot be evaluated as written, found while it runs; the message names the fault. */
public class RuleDefinitionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers along the evaluation path need not declare it.
   */
  public RuleDefinitionException(String message) {
    super(message);
  }
}
