/*
 * Holds one lexical token: its kind, source text and position, plus a replacement text that a
 * substitution literal carries beside its pattern.
 */
package net.ralsania.corej.core.expr;

import org.jspecify.annotations.Nullable;

/** A lexical token. */
public record Token(TokenType type, String text, int position, @Nullable String replacement) {

  /**
   * Leaves the replacement null.
   */
  public Token(TokenType type, String text, int position) {
    this(type, text, position, null);
  }
}
