package net.ralsania.corej.core.run;

/**
 * Unchecked exception signalling that a run was cancelled; carries a single message.
 */
public final class CancelledException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The message is passed straight to RuntimeException; no cause is attached.
   */
  public CancelledException(final String message) {
    super(message);
  }

}
