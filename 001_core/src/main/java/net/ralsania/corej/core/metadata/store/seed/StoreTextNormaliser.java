package net.ralsania.corej.core.metadata.store.seed;

import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The text normaliser for seed metadata values: decodes a closed set of HTML entities (and numeric references) in every field,
 * collapses line breaks to single spaces on {@link #SHORT_FIELDS short fields}, and turns literal {@code \n} sequences into real
 * line breaks on all other fields. Each value reports which of these rules applied.
 */
final class StoreTextNormaliser {

	/** Fields whose line breaks (literal or real) collapse to single spaces. */
	static final Set<String> SHORT_FIELDS =
			Set.of("label", "prompt", "usageRestrictions", "roleDescription", "name");

	/** {@code &} followed by a known entity name or any numeric reference, and the {@code ;} that closes it. */
	private static final Pattern ENTITY = Pattern.compile("&(quot|amp|lt|gt|apos|nbsp|#\\d+|#x[0-9A-Fa-f]+);");
	/** A literal {@code \n}, CRLF, LF or CR, with the spaces and tabs around it. */
	private static final Pattern ANY_BREAK = Pattern.compile("[ \\t]*(\\\\n|\\r\\n|\\n|\\r)[ \\t]*");
	/** A literal {@code \n} (two characters), with the spaces and tabs around it. */
	private static final Pattern LITERAL_BREAK = Pattern.compile("[ \\t]*\\\\n[ \\t]*");
	/** Any literal {@code \n}, CR or LF. */
	private static final Pattern HAS_ANY_BREAK = Pattern.compile("\\\\n|\\r|\\n");

	/** What the normaliser did to one value. */
	enum Kind {
		/** Literal {@code \n} sequences on a non-short field decoded to line breaks. */
		LITERAL_NEWLINE,
		/** Line breaks collapsed to spaces on a short field. */
		SHORT_FIELD_NEWLINE,
		/** Entities decoded to their characters (numeric and hex references included). */
		HTML_ENTITY
	}

	/**
	 * The normaliser's product: the new value (null exactly when the input was null) and what changed, never null.
	 */
	record Result(@Nullable String value, Set<Kind> kinds) {
	}

	private StoreTextNormaliser() {
	}

	/** Normalises one value of one field. */
	static Result normalise(String aField, @Nullable String aValue) {
		if (aValue == null) {
			return new Result(null, Set.of());
		}
		EnumSet<Kind> kinds = EnumSet.noneOf(Kind.class);
		String out = aValue;
		// Entities decode before line-break handling, so a reference such as &#10; becomes a real
		// break that a short field then collapses.
		if (out.indexOf('&') >= 0) {
			// Decoding is a single pass, so "&amp;lt;" yields "&lt;" and not "<".
			String decoded = decodeEntities(out);
			if (!decoded.equals(out)) {
				kinds.add(Kind.HTML_ENTITY);
				out = decoded;
			}
		}
		if (SHORT_FIELDS.contains(aField)) {
			// The break rules run only when a break is present, so the kind is recorded only when
			// there was a break to collapse.
			if (HAS_ANY_BREAK.matcher(out).find()) {
				// Example: "Visit \n  Date" becomes "Visit Date", and leading or trailing breaks
				// vanish through strip().
				out = ANY_BREAK.matcher(out).replaceAll(" ").strip();
				kinds.add(Kind.SHORT_FIELD_NEWLINE);
			}
		} else if (out.contains("\\n")) {
			// Only literal two-character sequences are rewritten here; existing CR and LF on long
			// fields are left as they are. Trailing breaks are dropped by stripTrailing(), while
			// leading ones stay.
			out = LITERAL_BREAK.matcher(out).replaceAll("\n").stripTrailing();
			kinds.add(Kind.LITERAL_NEWLINE);
		}
		return new Result(out, kinds);
	}

	/** Decodes the closed entity set; an unknown name (an author's own {@code &foo;}) is NOT an entity and rides verbatim. */
	static String decodeEntities(String aText) {
		Matcher m = ENTITY.matcher(aText);
		StringBuilder sb = new StringBuilder(aText.length());
		while (m.find()) {
			String entity = m.group(1);
			String replacement = switch (entity) {
				case "quot" -> "\"";
				case "amp" -> "&";
				case "lt" -> "<";
				case "gt" -> ">";
				case "apos" -> "'";
				case "nbsp" -> " ";
				default -> numeric(entity, m.group());
			};
			// The replacement is quoted because decoded text can contain "$" or "\\" (e.g. &#36;),
			// which appendReplacement would otherwise read as group syntax.
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Decimal and hex references decode; an invalid or surrogate code point, or an overflowing number, rides verbatim. */
	private static String numeric(String aEntity, String aVerbatim) {
		boolean hex = aEntity.startsWith("#x");
		int codePoint;
		try {
			// The pattern guarantees at least one digit, so the only parse failure is overflow
			// past int, e.g. "&#99999999999;", which stays verbatim.
			codePoint = Integer.parseInt(aEntity.substring(hex ? 2 : 1), hex ? 16 : 10);
		} catch (NumberFormatException e) {
			return aVerbatim;
		}
		// Lone surrogates such as &#xD800; stay verbatim, since they cannot form a valid character
		// on their own.
		if (!Character.isValidCodePoint(codePoint)
				|| (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)) {
			return aVerbatim;
		}
		return Character.toString(codePoint);
	}
}
