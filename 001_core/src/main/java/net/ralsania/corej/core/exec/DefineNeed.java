package net.ralsania.corej.core.exec;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ralsania.corej.core.expr.CheckToExpr;
import net.ralsania.corej.core.expr.ExpressionException;
import net.ralsania.corej.core.expr.OperandKind;
import net.ralsania.corej.core.expr.ast.Expr;
import net.ralsania.corej.core.expr.convert.BindingInliner;
import net.ralsania.corej.core.expr.eval.MetadataExprScan;
import net.ralsania.corej.core.model.CheckCondition;
import net.ralsania.corej.core.model.CheckConditionExpression;
import net.ralsania.corej.core.model.Rule;
import net.ralsania.corej.core.model.VariableUniverse;
import net.ralsania.datatable.report.Severity;

import org.jspecify.annotations.Nullable;

/**
 * Whether a rule needs Define-XML metadata: whether it reads Define metadata at all, and whether at
 * least one such read is <em>unguarded</em> (not placed behind a {@code define_available()} test).
 *
 * <p>A rule writer can keep a Define-dependent path usable on a study without Define by gating it
 * with {@code define_available() &&} (or the negated guard in an {@code ||}); the operands after the
 * guard then count as guarded. Other provider dependencies are detected via {@link ProviderNeeds}.
 *
 * <p>The derivation walks the checks within the severity threshold, the precondition, the match
 * dataset filters, every binding (substituting reached binding references) and the output
 * variables. Variable-universe rules are Define-scoped by construction and always read Define
 * unguarded.
 */
public record DefineNeed(boolean reads, boolean unguarded) {

	/**
	 * Skip reason carried when a rule requiring Define-XML metadata is skipped on a study without
	 * Define.
	 */
	public static final String SKIP_REASON = "no Define-XML metadata available";

	/** Skip message — the displayed form of {@link #SKIP_REASON}. */
	public static final String SKIP_MESSAGE = "Rule skipped — " + SKIP_REASON;

	private static final DefineNeed NONE = new DefineNeed(false, false);

	private static final String GUARD = "define_available";

	/** Derives the Define need of a rule over the checks up to {@code NOTICE} severity. */
	public static DefineNeed of(Rule aRule) {
		return of(aRule, Severity.NOTICE);
	}

	/**
	 * Derives the Define need over only the checks whose severity is within {@code aThreshold}. The
	 * precondition, match dataset filters and bindings are independent of the threshold and always
	 * counted.
	 */
	public static DefineNeed of(Rule aRule, Severity aThreshold) {
		// A variable-universe rule is answered before any walk, so no expression of it is even
		// compiled or read.
		if (aRule.getVariableUniverse() == VariableUniverse.DEFINE)
			return new DefineNeed(true, true);
		// Bindings come compiled once; a reference to one is walked through its body with the
		// guard state of the reference site.
		var walk = new Walk(BindingInliner.compiledExpressions(aRule));
		for (var level : aRule.effectiveCheckLevels().entrySet())
			if (level.getKey().compareTo(aThreshold) <= 0)
				walkCondition(walk, level.getValue().condition());
		var precondition = aRule.getPrecondition();
		if (precondition != null)
			walkCondition(walk, precondition);
		if (aRule.getMatchDatasets() != null)
			for (var match : aRule.getMatchDatasets()) {
				final var filter = match.filterExpr();
				if (filter != null)
					walk.visit(filter, false);
			}
		// A binding no reached reference walked is still counted, unguarded, since it may be
		// evaluated regardless of any guard.
		for (var binding : walk.bindings.entrySet())
			if (!walk.reached.contains(binding.getKey()))
				walk.visit(binding.getValue(), false);
		final var outputs = aRule.getOutcome() != null ? aRule.getOutcome().getOutputVariables() : null;
		// A null outcome or output list walks nothing; a null entry is skipped rather than looked
		// up.
		for (final var entry : outputs != null ? outputs : List.<String>of()) {
			final var body = entry != null ? walk.bindings.get(entry) : null;
			if (body != null)
				walk.visit(body, false);
		}
		// Every rule without a Define read shares the one NONE instance.
		return walk.reads ? new DefineNeed(true, walk.unguarded) : NONE;
	}

	private static void walkCondition(Walk aWalk, CheckCondition aCondition) {
		final var expr = expressionOf(aCondition);
		if (expr != null)
			aWalk.visit(expr, false);
		else if (RuleRunner.referencesOperandPrefix(aCondition, "define_"))
			aWalk.read(false); // a Define read whose shape yields no expression is conservatively unguarded
	}

	/** Derives the Define need of a bare expression. */
	public static DefineNeed ofExpr(Expr aExpr) {
		final var walk = new Walk(Map.of());
		walk.visit(aExpr, false);
		return walk.reads ? new DefineNeed(true, walk.unguarded) : NONE;
	}

	/**
	 * The calls in {@code aExpr} positioned under a {@code define_available()} guard, collected by
	 * identity.
	 */
	public static Set<Expr.Call> guardedCalls(Expr aExpr) {
		final var walk = new Walk(Map.of());
		walk.visit(aExpr, false);
		return walk.guardedCalls;
	}

	/**
	 * Whether the rule must be skipped when no Define provider is present: it reads Define metadata
	 * and either has an unguarded read, or a Define-XML file was supplied at all (parsed or
	 * unparseable), in which case even guarded reads cause a skip.
	 */
	public boolean skips(boolean aDefineAvailable, DefinePresence aDefinePresence) {
		// A present Define provider never skips; with no Define file at all, only an unguarded
		// read skips, so guarded paths still run.
		return !aDefineAvailable && reads
				&& (unguarded || aDefinePresence != DefinePresence.ABSENT);
	}

	private static @Nullable Expr expressionOf(CheckCondition aLevel) {
		if (aLevel instanceof CheckConditionExpression ce)
			return ce.expr();
		try {
			// A condition that is not already an expression is converted; a failing conversion is
			// reported as null, never thrown.
			return CheckToExpr.toExpr(aLevel);
		} catch (ExpressionException e) {
			return null; // an unbuildable shape yields no expression
		}
	}

	private static final class Walk {

		private final Map<String, Expr> bindings;

		private final Set<String> reached = new HashSet<>();

		/**
		 * Only names on the current expansion path are held, so a binding reached twice on
		 * separate branches is walked both times, while a self-reference stops.
		 */
		private final Set<String> expanding = new HashSet<>();

		/** Calls under a {@code define_available()} guard, by identity. */
		private final Set<Expr.Call> guardedCalls = Collections.newSetFromMap(new IdentityHashMap<>());

		private boolean reads;

		private boolean unguarded;

		Walk(Map<String, Expr> aBindings) {
			this.bindings = aBindings;
		}

		void read(boolean aGuarded) {
			reads = true;
			// Once any read is unguarded the flag stays set; later guarded reads cannot clear it.
			unguarded |= !aGuarded;
		}

		void visit(Expr aNode, boolean aGuarded) {
			switch (aNode) {
				// a guard earlier in an operand list guards the later operands
				case Expr.And an -> {
					var guarded = aGuarded;
					for (var part : an.parts()) {
						visit(part, guarded);
						// Only operands after the guard are guarded; the guard itself and any
						// operand before it keep the incoming state.
						guarded |= isGuard(part);
					}
				}
				case Expr.Or on -> {
					var guarded = aGuarded;
					for (var part : on.parts()) {
						visit(part, guarded);
						// In an OR, a false guard is needed to reach later operands, so a negated
						// guard guards what follows it.
						guarded |= isNegatedGuard(part);
					}
				}
				// Negation keeps the guard state: a read inside a NOT still happens.
				case Expr.Not nn -> visit(nn.inner(), aGuarded);
				case Expr.Binary nb -> {
					visit(nb.left(), aGuarded);
					visit(nb.right(), aGuarded);
				}
				case Expr.Call nc -> {
					// Recorded whenever guarded, even when the call reads no metadata
					if (aGuarded)
						guardedCalls.add(nc);
					if (MetadataExprScan.readsDefineItself(nc) || ProviderNeeds.ofCall(nc).define())
						read(aGuarded);
					nc.args().forEach(a -> visit(a, aGuarded));
					nc.kwargs().values().forEach(a -> visit(a, aGuarded));
				}
				case Expr.Ref nr -> visitRef(nr, aGuarded);
				case Expr.Lit nl -> {
					if (nl.kind() == Expr.LitKind.LIST && nl.value() instanceof List<?> items)
						for (final var item : items)
							if (item instanceof Expr element)
								visit(element, aGuarded);
				}
			}
		}

		private void visitRef(Expr.Ref aRef, boolean aGuarded) {
			// Only an operation reference looks up a binding; a plain column sharing a binding's
			// name is checked as a direct read.
			final var bound = aRef.kind() == OperandKind.OPERATION_REF ? bindings.get(aRef.name()) : null;
			if (bound != null) {
				reached.add(aRef.name());
				if (expanding.add(aRef.name())) { // per-path cycle guard
					visit(bound, aGuarded);
					expanding.remove(aRef.name());
				}
			} else if (MetadataExprScan.readsDefineItself(aRef)) {
				read(aGuarded); // column / vector reference
			}
		}
	}

	private static boolean isGuard(Expr aNode) {
		// A call with any argument or keyword is not treated as a guard.
		return aNode instanceof Expr.Call c && GUARD.equals(c.name()) && c.args().isEmpty()
				&& c.kwargs().isEmpty();
	}

	private static boolean isNegatedGuard(Expr aNode) {
		return aNode instanceof Expr.Not n && isGuard(n.inner());
	}

}
