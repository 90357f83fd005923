package net.ralsania.corej.core.expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Splits a rule expression into {@link Token}s. Keywords are matched in any letter case. A {@code /} starts a regex
 * literal where an operand is expected and is the division operator after one; likewise {@code --X} and {@code *X}
 * are wildcard names only where an operand is expected. {@code =~} followed by {@code s/…/…/} is the substitution
 * operator ({@link TokenType#SUBST}) and its literal ({@link TokenType#SUBSTITUTION}, the pattern as text and the
 * replacement beside it).
 */
public final class ExpressionLexer {

  /**
   * Keys are lower case and looked up with the lowered text, so "AND" and "And" are both AND.
   * "&&", "||" and "!" map to the same types through SYMBOLS.
   */
  private static final Map<String, TokenType> KEYWORDS = Map.of(
      "and", TokenType.AND, "or", TokenType.OR, "not", TokenType.NOT,
      "in", TokenType.IN, "true", TokenType.TRUE, "false", TokenType.FALSE);

  /** Symbols, longest first, so {@code ==} is read before {@code =}. */
  private static final Map<String, TokenType> SYMBOLS = new LinkedHashMap<>();

  static {
    // Two-character spellings come before their one-character prefixes, and the LinkedHashMap
    // keeps that order for symbol(). The two arrays must stay index-aligned.
    String[] spellings = {"==", "!=", "<=", ">=", "=~", "!~", "&&", "||", "<", ">", "=", "+", "-", "*", "/", "!",
        "(", ")", "[", "]", "{", "}", ",", ":"};
    TokenType[] types = {TokenType.EQEQ, TokenType.NEQ, TokenType.LE, TokenType.GE, TokenType.MATCH,
        TokenType.NMATCH, TokenType.AND, TokenType.OR, TokenType.LT, TokenType.GT, TokenType.EQ, TokenType.PLUS,
        TokenType.MINUS, TokenType.STAR, TokenType.SLASH, TokenType.NOT, TokenType.LPAREN, TokenType.RPAREN,
        TokenType.LBRACKET, TokenType.RBRACKET, TokenType.LBRACE, TokenType.RBRACE, TokenType.COMMA,
        TokenType.COLON};
    for (int i = 0; i < spellings.length; i++) SYMBOLS.put(spellings[i], types[i]);
  }

  /** Tokens after which an operator, not an operand, is expected. */
  private static final Set<TokenType> OPERAND_ENDS = EnumSet.of(TokenType.IDENT, TokenType.NUMBER, TokenType.STRING,
      TokenType.REGEX, TokenType.SUBSTITUTION, TokenType.TRUE, TokenType.FALSE, TokenType.RPAREN,
      TokenType.RBRACKET, TokenType.RBRACE);

  private ExpressionLexer() {}

  /** The operator spellings (punctuation and the keyword operators left out). */
  public static Collection<String> operators() {
    List<String> out = new ArrayList<>();
    SYMBOLS.forEach((s, t) -> {
      // This relies on the declaration order of TokenType; reordering that enum changes which
      // spellings are returned.
      if (t.compareTo(TokenType.EQ) > 0 && t.compareTo(TokenType.NOT) <= 0) out.add(s);
    });
    return out;
  }

  /** The keywords, in lower case; each is matched in any letter case. */
  public static Collection<String> keywords() {
    // Map.of gives no defined key order.
    return KEYWORDS.keySet();
  }

  /** One example of each literal form, in the order the lexer tries them. */
  public static List<String> literalForms() {
    return List.of("\"text\"", "12", "1.5e3", "/regex/", "s/regex/replacement/", "[a, b]", "true", "false");
  }

  /** The refusal for a fault at {@code position} of {@code source}, quoting the source. */
  static ExpressionException error(String source, int position, String message) {
    // Positions are zero-based offsets into the source; EOF is at its length.
    return new ExpressionException(message + " (at position " + position + " of `" + source + "`)");
  }

  /** The tokens of {@code source}, ending with {@link TokenType#EOF}. */
  static List<Token> tokenize(String source) {
    List<Token> out = new ArrayList<>();
    int n = source.length();
    int i = 0;
    while (true) {
      while (i < n && Character.isWhitespace(source.charAt(i))) i++;
      if (i >= n) break;
      char c = source.charAt(i);
      // An operand is expected at the start or after a token that cannot end one. So in "a / b"
      // the slash divides, while in "x =~ /a/" it opens a regex.
      boolean operand = out.isEmpty() || !OPERAND_ENDS.contains(out.getLast().type());
      if (c == '"') {
        i = string(source, i, out);
      } else if (Character.isDigit(c)) {
        int j = i;
        while (j < n && Character.isDigit(source.charAt(j))) j++;
        // A dot joins only when a digit follows it. "1." lexes as 1 followed by a '.', which no
        // symbol matches.
        if (j + 1 < n && source.charAt(j) == '.' && Character.isDigit(source.charAt(j + 1))) {
          j++;
          while (j < n && Character.isDigit(source.charAt(j))) j++;
        }
        // An exponent is taken only when digits follow it: "2e" lexes as 2 followed by the name e.
        if (j < n && (source.charAt(j) == 'e' || source.charAt(j) == 'E')) {
          int k = j + 1 < n && (source.charAt(j + 1) == '+' || source.charAt(j + 1) == '-') ? j + 2 : j + 1;
          if (k < n && Character.isDigit(source.charAt(k))) {
            j = k;
            while (j < n && Character.isDigit(source.charAt(j))) j++;
          }
        }
        out.add(new Token(TokenType.NUMBER, source.substring(i, j), i));
        i = j;
      } else if (operand && c == '/') {
        int[] end = new int[1];
        String pattern = delimited(source, i + 1, end, "regex");
        // The pattern is compiled only to refuse bad syntax at lexing time; the token keeps the
        // text.
        compile(source, i, pattern);
        out.add(new Token(TokenType.REGEX, pattern, i));
        i = end[0];
      } else if (Character.isLetter(c) || c == '_' || c == '$'
          || operand && (source.startsWith("--", i) || c == '*') && partStart(source, i + (c == '*' ? 1 : 2))) {
        int j = name(source, i);
        String text = source.substring(i, j);
        // Only a name that equals a keyword as a whole becomes one.
        TokenType keyword = KEYWORDS.get(text.toLowerCase(Locale.ROOT));
        out.add(new Token(keyword != null ? keyword : TokenType.IDENT, text, i));
        i = j;
      } else {
        i = symbol(source, i, out);
      }
    }
    out.add(new Token(TokenType.EOF, "", n));
    return out;
  }

  /** Reads the symbol at {@code i}; {@code =~ s/…/…/} becomes a substitution. Returns the offset after it. */
  private static int symbol(String source, int i, List<Token> out) {
    for (Map.Entry<String, TokenType> e : SYMBOLS.entrySet()) {
      if (!source.startsWith(e.getKey(), i)) continue;
      int j = i + e.getKey().length();
      int k = j;
      while (k < source.length() && Character.isWhitespace(source.charAt(k))) k++;
      // Only '=~' with 's/' after optional whitespace starts a substitution; '!~ s/…/' does not.
      if (e.getValue() != TokenType.MATCH || !source.startsWith("s/", k)) {
        out.add(new Token(e.getValue(), e.getKey(), i));
        return j;
      }
      out.add(new Token(TokenType.SUBST, e.getKey(), i));
      int[] end = new int[1];
      // end[0] is reused: the replacement starts right past the pattern's closing slash.
      String pattern = delimited(source, k + 2, end, "substitution");
      String replacement = delimited(source, end[0], end, "substitution");
      String problem = SubstitutionReplacement.problem(compile(source, k, pattern), replacement);
      if (problem != null) throw error(source, k, "bad substitution s/" + pattern + "/" + replacement + "/: " + problem);
      // The literal is placed at the 's', which is also where its faults are reported.
      out.add(new Token(TokenType.SUBSTITUTION, pattern, k, replacement));
      return end[0];
    }
    throw error(source, i, "unexpected character '" + source.charAt(i) + "'");
  }

  /** Reads a string literal from the quote at {@code i}: {@code \"}, {@code \\}, {@code \n}, {@code \t}, {@code \r}. */
  private static int string(String source, int i, List<Token> out) {
    StringBuilder sb = new StringBuilder();
    for (int j = i + 1; j < source.length(); j++) {
      char c = source.charAt(j);
      if (c == '"') {
        out.add(new Token(TokenType.STRING, sb.toString(), i));
        return j + 1;
      }
      if (c == '\\' && j + 1 < source.length()) {
        char e = source.charAt(++j);
        // An unknown escape keeps its backslash, so "\d" reads as the two characters a pattern wants.
        switch (e) {
          case 'n' -> sb.append('\n');
          case 't' -> sb.append('\t');
          case 'r' -> sb.append('\r');
          case '"', '\\' -> sb.append(e);
          default -> sb.append('\\').append(e);
        }
      } else {
        sb.append(c);
      }
    }
    // An unclosed string is reported at its opening quote.
    throw error(source, i, "the string is not closed — end it with \"");
  }

  /**
   * The text from {@code from} up to the next unescaped {@code /}, with {@code \/} read as {@code /} and every
   * other escape kept; {@code end[0]} is set past the closing slash.
   */
  private static String delimited(String source, int from, int[] end, String what) {
    StringBuilder sb = new StringBuilder();
    for (int j = from; j < source.length(); j++) {
      char c = source.charAt(j);
      if (c == '/') {
        end[0] = j + 1;
        return sb.toString();
      }
      if (c == '\\' && j + 1 < source.length()) {
        char e = source.charAt(++j);
        // Other escapes keep their backslash for the regex engine: "\d" stays as it is, while "\/"
        // becomes "/".
        if (e != '/') sb.append('\\');
        sb.append(e);
      } else {
        sb.append(c);
      }
    }
    // from - 1 is the opening slash.
    throw error(source, from - 1, "the " + what + " is not closed — end it with /");
  }

  private static Pattern compile(String source, int position, String pattern) {
    try {
      return Pattern.compile(pattern);
    } catch (PatternSyntaxException e) {
      throw error(source, position, "invalid regular expression /" + pattern + "/: " + e.getDescription());
    }
  }

  /** Whether a name part (after a dot, or after a leading {@code --} or {@code *}) can start at {@code i}. */
  private static boolean partStart(String source, int i) {
    return i < source.length()
        && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_' || source.charAt(i) == '$');
  }

  /**
   * The end of the name starting at {@code i}: letters, digits, {@code _}, {@code $}, {@code ${…}} interpolations,
   * and dots that start a further part, which may itself begin with {@code --} or {@code *}.
   */
  private static int name(String source, int i) {
    int n = source.length();
    // A leading "--" or '*' was already checked to be followed by a name part.
    int j = source.startsWith("--", i) ? i + 2 : source.charAt(i) == '*' ? i + 1 : i;
    while (j < n) {
      char c = source.charAt(j);
      if (source.startsWith("${", j)) {
        int close = source.indexOf('}', j);
        // An unclosed interpolation runs to the end; the classifier then names the fault.
        j = close < 0 ? n : close + 1;
      } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
        j++;
      } else if (c == '.' && (source.startsWith("--", j + 1) || j + 1 < n && source.charAt(j + 1) == '*'
          || partStart(source, j + 1))) {
        // This skips the dot together with a "--" or '*' that begins the next part.
        j += source.startsWith("--", j + 1) ? 3 : source.charAt(j + 1) == '*' ? 2 : 1;
      } else {
        break;
      }
    }
    return j;
  }
}
