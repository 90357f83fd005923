package net.ralsania.corej.core.expr;

import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.ast.Substitution;

/**
 * Prints an {@link Expr} back as source text. The text is canonical — lower-case keywords, {@code and}/{@code or}
 * for {@code &&}/{@code ||}, single spaces, only the parentheses the tree needs — so two trees print alike exactly
 * when they are equal, and the text serves as a cache and identity key. Parsing the text gives the same tree.
 */
public final class ExpressionPrinter {

  /**
   * Binding levels from loosest to tightest; a subexpression is put in parentheses when its level
   * is below the level its position asks for.
   */
  private static final int OR = 1;
  private static final int AND = 2;
  private static final int NOT = 3;
  private static final int COMPARISON = 4;
  private static final int SUM = 5;
  private static final int PRODUCT = 6;
  private static final int SUBSTITUTED = 7;
  private static final int OPERAND = 8;

  private ExpressionPrinter() {}

  /** The canonical text of {@code e}. */
  public static String print(Expr e) {
    StringBuilder sb = new StringBuilder(64);
    print(e, OR, sb);
    return sb.toString();
  }

  /** Appends {@code e}, in parentheses when it binds looser than {@code min}. */
  private static void print(Expr e, int min, StringBuilder sb) {
    // Example: an Or inside an And has level OR, below the AND asked of an And part, so it prints
    // as (a or b) and c.
    boolean parens = level(e) < min;
    if (parens) sb.append('(');
    switch (e) {
      // Parts are printed at the next level up, so a nested Or keeps its parentheses and the
      // tree's shape survives a reparse.
      case Expr.Or o -> join(o.parts(), " or ", AND, sb);
      case Expr.And a -> join(a.parts(), " and ", NOT, sb);
      case Expr.Not n -> {
        // "x not in y" is read as not (x in y), and printed in that form.
        sb.append("not ");
        // An And or Or inner expression gets parentheses; a nested Not does not.
        print(n.inner(), NOT, sb);
      }
      case Expr.Binary b -> {
        int level = level(b);
        // Arithmetic is left-associative, so a right operand of the same level keeps its parentheses.
        // A substitution applies to its left operand, so a chain of them needs no parentheses.
        print(b.left(), level == COMPARISON ? SUM : level, sb);
        sb.append(' ').append(spelling(b.op())).append(' ');
        // Example: a - (b - c) keeps its parentheses and (a - b) - c prints as a - b - c; a + (b +
        // c) keeps them too, so the tree's shape is kept.
        print(b.right(), level == COMPARISON ? SUM : level + 1, sb);
      }
      case Expr.Call c -> {
        sb.append(c.name()).append('(');
        join(c.args(), ", ", OR, sb);
        // Positional arguments are already written, so a separator is needed before the first
        // keyword only when there was one.
        boolean first = c.args().isEmpty();
        for (Map.Entry<String, Expr> kw : c.kwargs().entrySet()) {
          if (!first) sb.append(", ");
          first = false;
          sb.append(kw.getKey()).append('=');
          print(kw.getValue(), OR, sb);
        }
        sb.append(')');
      }
      case Expr.Ref r -> sb.append(r.name());
      case Expr.Lit l -> literal(l, sb);
    }
    if (parens) sb.append(')');
  }

  private static void join(List<?> parts, String separator, int min, StringBuilder sb) {
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0) sb.append(separator);
      print((Expr) parts.get(i), min, sb);
    }
  }

  private static void literal(Expr.Lit l, StringBuilder sb) {
    switch (l.kind()) {
      case STRING -> {
        sb.append('"');
        String s = String.valueOf(l.value());
        for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          switch (c) {
            // The quote and the backslash are escaped so the closing quote can still be found when
            // the text is read back.
            case '"', '\\' -> sb.append('\\').append(c);
            case '\n' -> sb.append("\\n");
            case '\t' -> sb.append("\\t");
            case '\r' -> sb.append("\\r");
            default -> sb.append(c);
          }
        }
        sb.append('"');
      }
      case REGEX -> slashed(sb.append('/'), String.valueOf(l.value())).append('/');
      case SUBSTITUTION -> {
        Substitution s = (Substitution) l.value();
        // The pattern and the replacement are escaped separately, each ended by its own slash.
        slashed(slashed(sb.append("s/"), s.pattern()).append('/'), s.replacement()).append('/');
      }
      case LIST -> {
        sb.append('[');
        join((List<?>) l.value(), ", ", OR, sb);
        sb.append(']');
      }
      // Written through the value's own toString.
      case NUMBER, BOOLEAN -> sb.append(l.value());
    }
  }

  /** Appends {@code text} inside slashes: a bare {@code /} is escaped, every escape pair is copied as it is. */
  private static StringBuilder slashed(StringBuilder sb, String text) {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // A backslash copies itself and the next character as a pair, so an escaped slash stays
      // escaped; a trailing lone backslash falls through and is copied alone.
      if (c == '\\' && i + 1 < text.length()) {
        sb.append(c).append(text.charAt(++i));
      } else {
        // A bare slash would end the literal early.
        sb.append(c == '/' ? "\\/" : String.valueOf(c));
      }
    }
    return sb;
  }

  private static int level(Expr e) {
    return switch (e) {
      case Expr.Or o -> OR;
      case Expr.And a -> AND;
      case Expr.Not n -> NOT;
      case Expr.Binary b -> switch (b.op()) {
        case PLUS, MINUS -> SUM;
        case STAR, SLASH -> PRODUCT;
        case SUBST -> SUBSTITUTED;
        // The comparisons, MATCH, NMATCH and IN share one level.
        default -> COMPARISON;
      };
      case Expr.Call c -> OPERAND;
      case Expr.Ref r -> OPERAND;
      case Expr.Lit l -> OPERAND;
    };
  }

  private static String spelling(TokenType op) {
    return switch (op) {
      case EQEQ -> "==";
      case NEQ -> "!=";
      case LT -> "<";
      case GT -> ">";
      case LE -> "<=";
      case GE -> ">=";
      // MATCH and SUBST both print as =~.
      case MATCH, SUBST -> "=~";
      case NMATCH -> "!~";
      case IN -> "in";
      case PLUS -> "+";
      case MINUS -> "-";
      case STAR -> "*";
      case SLASH -> "/";
      // A token type that is not a binary operator cannot be printed.
      default -> throw new IllegalArgumentException("no binary operator " + op);
    };
  }
}
