package net.ralsania.corej.core.expr;

/** Token kinds of the expression grammar. */
public enum TokenType {

  // literals
  STRING,
  NUMBER,
  REGEX,
  IDENT,

  // punctuation
  LPAREN,
  RPAREN,
  LBRACKET,
  RBRACKET,
  COMMA,
  LBRACE,
  RBRACE,
  COLON,

  // comparison + regex match
  EQ,
  EQEQ,
  NEQ,
  LT,
  GT,
  LE,
  GE,
  MATCH,
  NMATCH,
  SUBST,
  /**
   * The literal {@code s/…/…/} after {@link #SUBST}: the pattern as text and the replacement beside it.
   */
  SUBSTITUTION,

  // arithmetic
  PLUS,
  MINUS,
  STAR,
  SLASH,

  // logic
  AND,
  OR,
  NOT,

  IN,
  TRUE,
  FALSE,

  EOF
}
