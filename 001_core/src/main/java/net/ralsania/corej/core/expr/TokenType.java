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
   * SUBST and SUBSTITUTION are separate kinds; the shown code does not say how they differ.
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
