package net.ralsania.corej.core.expr.eval;

import java.util.Objects;

/**
 * Thrown when a function reads a provider that the rule's provider gate should
 * have kept it from reaching.
 */
public final class UngatedProviderReachException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * @param aFunction the function that read the provider
   * @param aDetail   what it reached
   */
  public UngatedProviderReachException(String aFunction, String aDetail) {
    // The message includes the function name, which must not be null; the detail is concatenated
    // as is.
    super(Objects.requireNonNull(aFunction) + " reached " + aDetail
        + " \u2014 the provider gate should have skipped this rule before any row was read");
  }
}
