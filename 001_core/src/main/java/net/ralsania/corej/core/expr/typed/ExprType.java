package net.ralsania.corej.core.expr.typed;

import java.util.Locale;

/** The static type of an expression, a parameter or a metadata value. */
public sealed interface ExprType permits ExprType.Primitive, ExprType.ListOf {

    /** A stable spelling of the type, for the rule-language surface. */
    String describe();

    /** The scalar types. */
    enum Primitive implements ExprType {
        TEXT, NUMBER, BOOLEAN, DATE, DATASET_REFERENCE, ANY;

        @Override
        public String describe() {
            // Locale.ROOT keeps the spelling the same under any default locale, so
            // DATASET_REFERENCE always reads "dataset_reference".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A list of values of one type. */
    record ListOf(ExprType element) implements ExprType {
        @Override
        public String describe() {
            // Nests by recursion, so a list of lists of dates reads "list<list<date>>".
            return "list<" + element.describe() + ">";
        }
    }
}
