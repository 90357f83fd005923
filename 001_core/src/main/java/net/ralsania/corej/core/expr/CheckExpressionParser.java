/*
 * Parses by recursive descent: the constructor tokenizes the whole source once, and each
 * precedence method calls the next tighter one while all of them move the shared cursor `at`
 * through that token list. Parentheses, list members and call arguments recurse back into `or`, so
 * any full expression can nest there. After the top-level `or` returns, `parse` demands the end
 * token, so leftover tokens are refused rather than ignored.
 */
package net.ralsania.corej.core.expr;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.ast.Substitution;

/**
 * Parses a rule expression into its {@link Expr} tree. Precedence, loosest first: {@code or}, {@code and},
 * {@code not}, one comparison ({@code == != < > <= >= =~ !~ in}, {@code not in}), {@code + -}, {@code * /},
 * a substitution ({@code x =~ s/…/…/}), then operands: negative numbers, literals, names, calls and parenthesised
 * expressions.
 *
 * <p>{@code and}/{@code or} chains become one n-ary node; keyword arguments keep their written order; list
 * members are expressions; every name is classified by {@link OperandClassifier}. Retired function, parameter and
 * operand spellings are refused with their replacement, and every refusal names its position.
 */
public final class CheckExpressionParser {

  /**
   * `not in` is two tokens and is absent here; `comparison` recognises it by looking two tokens
   * ahead.
   */
  private static final Set<TokenType> COMPARISONS = EnumSet.of(TokenType.EQEQ, TokenType.NEQ, TokenType.LT,
      TokenType.GT, TokenType.LE, TokenType.GE, TokenType.MATCH, TokenType.NMATCH, TokenType.IN);

  private final String source;

  private final List<Token> tokens;

  private int at;

  private CheckExpressionParser(String source) {
    this.source = source;
    this.tokens = ExpressionLexer.tokenize(source);
  }

  /** The tree of {@code source}; a fault is an {@link ExpressionException} naming its position. */
  public static Expr parse(String source) {
    // Checked before lexing, so a blank rule gets this hint instead of "expected an operand, found
    // the end of the expression".
    if (source.isBlank()) {
      throw new ExpressionException("the expression is empty — write the condition, e.g. AESEV == \"SEVERE\"");
    }
    CheckExpressionParser parser = new CheckExpressionParser(source);
    Expr e = parser.or();
    // Catches trailing input: in `A B`, `or` stops after `A`, and `B` is refused here with its
    // position.
    parser.expect(TokenType.EOF, "an operator or the end of the expression");
    return e;
  }

  private Expr or() {
    List<Expr> parts = new ArrayList<>(List.of(and()));
    while (accept(TokenType.OR)) parts.add(and());
    // A lone operand is returned unwrapped, so `x` never becomes an `Or` with one member.
    return parts.size() == 1 ? parts.getFirst() : new Expr.Or(parts);
  }

  private Expr and() {
    List<Expr> parts = new ArrayList<>(List.of(not()));
    while (accept(TokenType.AND)) parts.add(not());
    return parts.size() == 1 ? parts.getFirst() : new Expr.And(parts);
  }

  private Expr not() {
    // `not` binds looser than a comparison, so `not A == 1` is `Not(A == 1)`, and `not not x`
    // nests two `Not` nodes.
    return accept(TokenType.NOT) ? new Expr.Not(not()) : comparison();
  }

  private Expr comparison() {
    Expr left = additive();
    Token t = peek(0);
    Expr result;
    if (COMPARISONS.contains(t.type())) {
      at++;
      result = new Expr.Binary(left, t.type(), additive());
    } else if (t.type() == TokenType.NOT && peek(1).type() == TokenType.IN) {
      at += 2;
      result = new Expr.Not(new Expr.Binary(left, TokenType.IN, additive()));
    } else {
      return left;
    }
    // After one comparison, a second comparison operator is refused: in `1 < A < 3` the fault
    // names the second `<`.
    if (COMPARISONS.contains(peek(0).type())) {
      throw ExpressionLexer.error(source, peek(0).position(),
          "comparisons do not chain — join them with and, or put one in parentheses");
    }
    return result;
  }

  private Expr additive() {
    Expr left = multiplicative();
    while (peek(0).type() == TokenType.PLUS || peek(0).type() == TokenType.MINUS) {
      // The loop makes the chain left-associative: `a - b - c` yields `Binary(Binary(a, -, b), -,
      // c)`.
      left = new Expr.Binary(left, tokens.get(at++).type(), multiplicative());
    }
    return left;
  }

  private Expr multiplicative() {
    Expr left = unary();
    while (peek(0).type() == TokenType.STAR || peek(0).type() == TokenType.SLASH) {
      left = new Expr.Binary(left, tokens.get(at++).type(), unary());
    }
    return left;
  }

  /** An operand, a negative number, and the substitutions applied to it, which bind tighter than arithmetic. */
  private Expr unary() {
    Expr operand;
    // Only a minus in operand position reaches here, because in `a - 3` the additive loop consumes
    // that minus first. So `-3` is a literal, while `-x` is refused.
    if (accept(TokenType.MINUS)) {
      Token t = peek(0);
      // There is no negation node: a minus in front of an operand only makes a negative number.
      if (t.type() != TokenType.NUMBER) {
        throw ExpressionLexer.error(source, t.position(), "a minus sign here must begin a number — write 0 - x to negate x");
      }
      at++;
      operand = number("-" + t.text(), t.position());
    } else {
      operand = primary();
    }
    // Substitutions chain from left to right: `x =~ s/a/b/ =~ s/c/d/` applies the first
    // substitution, then the second. The lexer already paired each `SUBST` with its
    // `SUBSTITUTION`.
    while (accept(TokenType.SUBST)) {
      Token s = expect(TokenType.SUBSTITUTION, "a substitution s/…/…/");
      operand = new Expr.Binary(operand, TokenType.SUBST,
          new Expr.Lit(Expr.LitKind.SUBSTITUTION, new Substitution(s.text(), s.replacement())));
    }
    return operand;
  }

  private Expr primary() {
    // The token is consumed before it is checked, so the default branch reports the position of
    // the token it actually found.
    Token t = tokens.get(at++);
    return switch (t.type()) {
      case NUMBER -> number(t.text(), t.position());
      case STRING -> new Expr.Lit(Expr.LitKind.STRING, t.text());
      case REGEX -> new Expr.Lit(Expr.LitKind.REGEX, t.text());
      case TRUE, FALSE -> new Expr.Lit(Expr.LitKind.BOOLEAN, t.type() == TokenType.TRUE);
      case LPAREN -> {
        Expr inner = or();
        expect(TokenType.RPAREN, "')'");
        yield inner;
      }
      case LBRACKET -> {
        List<Expr> items = new ArrayList<>();
        if (!accept(TokenType.RBRACKET)) {
          do items.add(or()); while (accept(TokenType.COMMA));
          expect(TokenType.RBRACKET, "',' or ']'");
        }
        yield new Expr.Lit(Expr.LitKind.LIST, items);
      }
      // An identifier counts as a call only when `(` follows it. `call` consumes that parenthesis
      // itself.
      case IDENT -> peek(0).type() == TokenType.LPAREN ? call(t) : ref(t);
      default -> throw ExpressionLexer.error(source, t.position(), "expected an operand, found " + describe(t));
    };
  }

  private Expr call(Token name) {
    // The lexer's identifiers may contain dots, `--`, `*` or `${…}`. Such a name can be a
    // reference but never a function.
    if (!name.text().matches("[A-Za-z_][A-Za-z0-9_]*")) {
      throw ExpressionLexer.error(source, name.position(), "'" + name.text() + "' is not a function name");
    }
    String retired = RetiredSpellings.functionRefusal(name.text());
    if (retired != null) throw ExpressionLexer.error(source, name.position(), retired);
    at++;
    List<Expr> args = new ArrayList<>();
    Map<String, Expr> kwargs = new LinkedHashMap<>();
    if (!accept(TokenType.RPAREN)) {
      do {
        Token t = peek(0);
        // An identifier followed by a single `=` begins a keyword argument. `put` returns the
        // earlier value, so a repeated keyword is caught here.
        if (t.type() == TokenType.IDENT && peek(1).type() == TokenType.EQ) {
          at += 2;
          if (kwargs.put(t.text(), or()) != null) {
            throw ExpressionLexer.error(source, t.position(), "the keyword argument " + t.text() + "= is given twice");
          }
        } else if (!kwargs.isEmpty()) {
          throw ExpressionLexer.error(source, t.position(), "a positional argument follows a keyword argument in "
              + name.text() + "(…) — write positional arguments first");
        } else {
          args.add(or());
        }
      } while (accept(TokenType.COMMA));
      expect(TokenType.RPAREN, "',' or ')'");
    }
    Expr.Call call = new Expr.Call(name.text(), args, kwargs);
    // Checked once the call is built, because the refusal depends on the arguments given.
    String parameterRefusal = RetiredSpellings.parameterRefusal(call);
    if (parameterRefusal != null) throw ExpressionLexer.error(source, name.position(), parameterRefusal);
    return call;
  }

  private Expr ref(Token t) {
    String retired = MetadataOperandMapping.refusal(t.text());
    if (retired != null) throw ExpressionLexer.error(source, t.position(), retired);
    // A retired operand spelling is refused before classification, so the replacement message
    // takes precedence over any classifier fault.
    return new Expr.Ref(t.text(), OperandClassifier.classify(t.text(), t.position()));
  }

  private Expr number(String text, int position) {
    // Examples: `-12` gives the long -12. `99999999999999999999` overflows a long and falls
    // through to the double 1.0E20. `1e400` parses to infinity and is refused.
    boolean integral = text.chars().noneMatch(c -> c == '.' || c == 'e' || c == 'E');
    try {
      if (integral) return new Expr.Lit(Expr.LitKind.NUMBER, Long.parseLong(text));
    } catch (NumberFormatException e) {
      // Too long for a long: read as a double below.
    }
    double value = Double.parseDouble(text);
    if (Double.isInfinite(value)) throw ExpressionLexer.error(source, position, "the number " + text + " is too large");
    return new Expr.Lit(Expr.LitKind.NUMBER, value);
  }

  private Token peek(int ahead) {
    // Reads beyond the end are clamped to the last token, the end token, so lookahead at the end
    // never goes out of range.
    return tokens.get(Math.min(at + ahead, tokens.size() - 1));
  }

  private boolean accept(TokenType type) {
    if (peek(0).type() != type) return false;
    at++;
    return true;
  }

  private Token expect(TokenType type, String what) {
    Token t = peek(0);
    if (t.type() != type) throw ExpressionLexer.error(source, t.position(), "expected " + what + ", found " + describe(t));
    at++;
    return t;
  }

  private static String describe(Token t) {
    return t.type() == TokenType.EOF ? "the end of the expression" : "'" + t.text() + "'";
  }
}
