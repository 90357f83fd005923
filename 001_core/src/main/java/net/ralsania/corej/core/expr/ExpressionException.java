package net.ralsania.corej.core.expr;

/** A rule expression that cannot be read or bound as written; the message says what to write instead. */
public class ExpressionException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Only a message is kept; no cause is attached.
   */
  public ExpressionException(String message) {
    super(message);
  }
}
