package net.ralsania.corej.core.expr.eval;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import net.ralsania.corej.core.exec.DatasetIdentity;
import net.ralsania.corej.core.exec.ExprPrefixResolver;
import net.ralsania.corej.core.expr.ExpressionPrinter;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;

import org.jspecify.annotations.Nullable;

/**
 * Advice for lists that hold bare column names where text was likely meant: the quoted spelling of the members,
 * and optionally the {@code values(…)} reading.
 */
public final class BareWordAdvice {

  /** The dataset domain bound for the advice, against which prefixed names are resolved. */
  private static final ScopedValue<String> DOMAIN = ScopedValue.newInstance();

  /** A wildcard name with a plain prefix, {@code --[A-Z0-9]+}. */
  private static final Pattern PLAIN_PREFIX_NAME = Pattern.compile("--[A-Z0-9]+");

  /** The advice given when no quoted spelling can be written. */
  private static final String QUOTE_EACH = "quote each member as the text it stands for";

  private BareWordAdvice() {}

  /** Runs the action with the domain bound for the advice; with no domain, or a blank one, it runs unbound. */
  public static void inDomain(@Nullable String domain, Runnable action) {
    if (domain == null || domain.isBlank()) {
      action.run();
      return;
    }
    // The domain is bound only while the action runs; quotedText reads it through
    // DOMAIN.isBound().
    ScopedValue.where(DOMAIN, domain).run(action);
  }

  /** Whether the expression is a list literal with at least one member that is a bare column name. */
  public static boolean holdsBareWord(@Nullable Expr e) {
    if (!(e instanceof Expr.Lit lit) || lit.kind() != Expr.LitKind.LIST || !(lit.value() instanceof List<?> members)) {
      return false;
    }
    for (Object item : members) {
      if (NameListBinding.isColumnName(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The text a bare name stands for when quoted: a prefixed name resolved against the bound domain, otherwise the
   * name as written; {@code null} for a wildcard member, or for a prefixed one with no domain bound or that does not
   * resolve to a plain name.
   */
  public static @Nullable String quotedText(Expr.Ref ref) {
    String name = ref.name();
    // Any name holding "--" is handled as prefixed, whatever its kind, before the wildcard test
    // below.
    if (name.contains("--")) {
      if (!DOMAIN.isBound()) {
        return null;
      }
      String domain = DOMAIN.get();
      String variablePrefix = DatasetIdentity.variableWildcardPrefix(null, domain);
      Expr resolved = ExprPrefixResolver.resolve(
          ref, variablePrefix == null ? domain : variablePrefix, domain);
      // A name that still holds "--" after resolving did not resolve to a plain name, so it has no
      // quoted text.
      return resolved instanceof Expr.Ref r && !r.name().contains("--") ? r.name() : null;
    }
    if (ref.kind() == OperandKind.WILDCARD_COLUMN) {
      return null;
    }
    return name;
  }

  /** The list with its bare column names written as string literals, or {@code null} when a member has no quoted text. */
  public static @Nullable String quotedListSpelling(@Nullable Expr e) {
    return quotedListSpelling(e, null);
  }

  /** As {@link #quotedListSpelling(Expr)}, with each member folded to upper or lower case when {@code fold} names one. */
  private static @Nullable String quotedListSpelling(@Nullable Expr e, @Nullable String fold) {
    // The instanceof test only binds lit; holdsBareWord has already proved e is a list literal.
    if (!holdsBareWord(e) || !(e instanceof Expr.Lit lit)) {
      return null;
    }
    List<?> members = (List<?>) lit.value();
    List<String> spelled = new ArrayList<>(members.size());
    for (Object item : members) {
      // A string literal member keeps its own text, while any other member, such as a number,
      // makes the whole list unquotable.
      String text = item instanceof Expr.Ref ref && NameListBinding.isColumnName(ref)
          ? quotedText(ref)
          : item instanceof Expr.Lit l && l.kind() == Expr.LitKind.STRING ? (String) l.value() : null;
      if (text == null) {
        return null;
      }
      // Case folding uses Locale.ROOT so the result does not depend on the default locale.
      String folded = "upper".equals(fold)
          ? text.toUpperCase(Locale.ROOT) : "lower".equals(fold) ? text.toLowerCase(Locale.ROOT) : text;
      spelled.add(ExpressionPrinter.print(new Expr.Lit(Expr.LitKind.STRING, folded)));
    }
    return "[" + String.join(", ", spelled) + "]";
  }

  /**
   * "write " + {@code prefix} + the quoted spelling when every member has one, else the advice to quote each member,
   * noting for wildcard members that a quoted value is never prefix-resolved.
   */
  public static String quoteAdvice(Expr e, String prefix) {
    String quoted = quotedListSpelling(e);
    if (quoted != null) {
      return "write " + prefix + quoted;
    }
    return QUOTE_EACH + (holdsTemplate(e)
        ? " — a quoted value is never prefix-resolved or expanded, so a wildcard name (--X, *X, xx) is quoted"
            + " as the full column name" : "");
  }

  /**
   * An advice tail for a list holding bare column names, or "" when it holds none; {@code valuesAlternative} adds
   * the {@code values(…)} reading when every name can be read that way.
   */
  public static String listAdvice(@Nullable Expr e, boolean valuesAlternative) {
    return listAdvice(e, valuesAlternative, null);
  }

  /** As {@link #listAdvice(Expr, boolean)}, over a quote fold ({@code upper} / {@code lower}). */
  public static String listAdvice(@Nullable Expr e, boolean valuesAlternative, @Nullable String fold) {
    if (!holdsBareWord(e)) {
      return "";
    }
    // holdsBareWord(e) returned true above, so e is a non-null list literal here.
    Expr.Lit lit = (Expr.Lit) Objects.requireNonNull(e);
    boolean names = NameListBinding.isNameList(lit);
    String quoted = quotedListSpelling(lit, fold);
    return " — " + ExpressionPrinter.print(lit)
        + (names ? " is a list of column names" : " holds a column name") + ", never text: "
        + (quoted != null
            ? "to compare with the " + (names ? "names" : "name") + " as text write " + quoted
            : quoteAdvice(lit, ""))
        + (valuesAlternative && names && valuesReadable(lit)
            ? "; to read their values write " + (fold == null ? "values(" + ExpressionPrinter.print(lit) + ")"
                : fold + "(values(" + ExpressionPrinter.print(lit) + "))")
            : "");
  }

  /** Whether {@code values(…)} can read every member: plain columns, unprefixed dotted references and plain-prefix wildcards. */
  private static boolean valuesReadable(Expr.Lit names) {
    for (Object item : (List<?>) names.value()) {
      // The cast holds only for a name list; callers reach this only after isNameList is true.
      Expr.Ref ref = (Expr.Ref) item;
      boolean readable = switch (ref.kind()) {
        case COLUMN -> true;
        case DOTTED_REF -> !ref.name().contains("--");
        // For example --AB1 qualifies, while a wildcard with any other shape makes the whole list
        // unreadable.
        case WILDCARD_COLUMN -> PLAIN_PREFIX_NAME.matcher(ref.name()).matches();
        default -> false;
      };
      if (!readable) {
        return false;
      }
    }
    return true;
  }

  /** Whether a list literal holds a non-column name member that has no quoted text. */
  private static boolean holdsTemplate(Expr e) {
    if (e instanceof Expr.Lit lit && lit.value() instanceof List<?> items) {
      for (Object item : items) {
        // Plain COLUMN members always have quoted text, so only dotted, wildcard and other name
        // kinds can count here.
        if (item instanceof Expr.Ref ref && NameListBinding.isColumnName(ref)
            && ref.kind() != OperandKind.COLUMN && quotedText(ref) == null) {
          return true;
        }
      }
    }
    return false;
  }
}
