package net.ralsania.corej.core.expr.ast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.TokenType;

import org.jspecify.annotations.Nullable;

/**
 * The syntax tree of a rule expression. The seven variants are records, so two trees are equal when they are
 * structurally equal; switches over them carry no default, so a new variant must be added to each of them.
 */
public sealed interface Expr {

  /** The kind of a literal and so the Java type of its value. */
  enum LitKind {
    /** A {@link String}. */
    STRING,
    /** A {@link Long} for an integral literal, else a {@link Double}. */
    NUMBER,
    /** A {@link Boolean}. */
    BOOLEAN,
    /** The pattern source as a {@link String}, written {@code /…/}. */
    REGEX,
    /** A {@link Substitution}, written {@code s/…/…/}. */
    SUBSTITUTION,
    /** A {@code List<Expr>}, written {@code […]}. */
    LIST
  }

  /** A function call: positional arguments first, then keyword arguments in the order written. */
  record Call(String name, List<Expr> args, Map<String, Expr> kwargs) implements Expr {
    public Call {
      // List.copyOf gives an immutable list and refuses a null argument.
      args = List.copyOf(args);
      // A linked copy keeps the written order, which the printer and the argument binder rely on.
      kwargs = Collections.unmodifiableMap(new LinkedHashMap<>(kwargs));
    }
  }

  /** A name as written ({@code COL}, {@code --X}, {@code DS.COL}, {@code $b}) and its classified kind. */
  record Ref(String name, OperandKind kind) implements Expr {}

  /** A literal; see {@link LitKind} for the type of {@code value}. */
  record Lit(LitKind kind, @Nullable Object value) implements Expr {
    public Lit {
      // The kind is required; the value may be null.
      Objects.requireNonNull(kind, "kind");
      // Only a list value is copied; List.copyOf refuses a null element, so a list literal holding
      // null fails here.
      if (kind == LitKind.LIST && value instanceof List<?> items) value = List.copyOf(items);
    }
  }

  /** A negation. */
  record Not(Expr inner) implements Expr {}

  /** An n-ary conjunction. */
  record And(List<Expr> parts) implements Expr {
    public And {
      // The immutable copy keeps record equality and hashing fixed once the node is built.
      parts = List.copyOf(parts);
    }
  }

  /** An n-ary disjunction. */
  record Or(List<Expr> parts) implements Expr {
    public Or {
      parts = List.copyOf(parts);
    }
  }

  /**
   * A comparison ({@code EQEQ NEQ LT GT LE GE}), a regex match ({@code MATCH NMATCH}), a substitution
   * ({@code SUBST}), a membership ({@code IN}) or arithmetic ({@code PLUS MINUS STAR SLASH}).
   */
  record Binary(Expr left, TokenType op, Expr right) implements Expr {}
}
