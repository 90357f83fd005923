package net.ralsania.datatable.manager.local.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ralsania.cdisc.define.conformance.engine.DefineConformanceEngine;
import net.ralsania.cdisc.define.conformance.engine.DefineConformanceInput;
import net.ralsania.cdisc.define.conformance.engine.DefineConformanceReport;
import net.ralsania.cdisc.define.conformance.report.ConformanceFinding;
import net.ralsania.cdisc.define.conformance.report.ExecutionStatus;
import net.ralsania.cdisc.define.conformance.report.RuleExecution;
import net.ralsania.cdisc.define.conformance.rule.ConformanceRule;
import net.ralsania.cdisc.define.conformance.rule.RuleRepository;
import net.ralsania.datatable.report.FindingKind;
import net.ralsania.datatable.report.Severity;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

import org.jspecify.annotations.Nullable;

/**
 * The Define-XML conformance check run over a local {@code define.xml}
 * document by the define-conformance engine.
 *
 * <p>It detects a Define-XML library by location, loads the engine's default
 * rule corpus, validates the document and maps the findings into the
 * format-agnostic {@link ValidationReport}.</p>
 *
 * <p>A library is treated as Define-XML purely by its local file name
 * ({@code define.xml}). The runner must be invoked with the explicit local
 * {@link Path} of that document.</p>
 */
public class DefineCheckRunner {

    private static final System.Logger LOGGER = System.getLogger(DefineCheckRunner.class.getName());

    /** Report source stamp for findings of this check. */
    static final String SOURCE = "ralsania.define";

    /** {@link ValidationReportMember} domain tag for the single Define-XML document. */
    static final String DOMAIN = "DEFINE";

    /**
     * Decides whether a library should be handled as a Define-XML library — by
     * the local file's name, not a guessed extension.
     *
     * <p>A library qualifies when, resolved to a local file system path, its file
     * name is {@code define.xml} (case-insensitive). Accepted forms include the bare
     * path ({@code /dir/define.xml}) and the {@code file://} URI form
     * ({@code file:///dir/define.xml}). Web URIs ({@code http://…}) and any other
     * scheme do not qualify.</p>
     *
     * @param aUri the local path / {@code file://} URI of the library, may be empty
     * @return {@code true} when it is a Define-XML library handled by this runner
     */
    public static boolean isDefineLibrary(@Nullable String aUri) {
        return toLocalPath(aUri) != null;
    }

    /**
     * Resolves a library URI / path to a local {@link Path} on this platform,
     * accepting both a bare local path and a {@code file://} URI. Returns
     * {@code null} for an empty value or a non-file scheme (e.g. {@code http://}).
     * The path is not required to exist.
     */
    public static @Nullable Path toLocalPathOrNull(@Nullable String aUriOrPath) {
        // Null, empty or whitespace-only input gives null and never throws.
        if (aUriOrPath == null || aUriOrPath.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(aUriOrPath);
            String scheme = uri.getScheme();
            // A single-letter scheme is treated as a drive letter. For example,
            // "C:\dir\define.xml" parses with scheme "C" and so takes the bare-path branch.
            if (scheme == null || scheme.isEmpty() || scheme.length() == 1) {
                // No scheme, or a single-letter "scheme" (a Windows drive letter)
                // → treat the whole string as a local path.
                return Path.of(aUriOrPath);
            }
            if (!"file".equalsIgnoreCase(scheme)) {
                // http:// / https:// / ftp:// / … — not a local file.
                return null;
            }
            try {
                // Path.of(URI) accepts only absolute, hierarchical file URIs, and it throws on a
                // query or fragment. Any such failure maps to null.
                return Path.of(uri);
            } catch (RuntimeException ex) {
                // A file URI that Path.of cannot convert is not a locally
                // resolvable path.
                return null;
            }
        } catch (IllegalArgumentException ex) {
            // Not parseable as a URI — a bare local path may still work as-is.
            try {
                return Path.of(aUriOrPath);
            } catch (RuntimeException ex2) {
                return null; // not a usable path either
            }
        }
    }

    /**
     * Like {@link #toLocalPathOrNull} but additionally requires the file name to be
     * {@code define.xml} (case-insensitive).
     */
    public static @Nullable Path toLocalPath(@Nullable String aUri) {
        Path path = toLocalPathOrNull(aUri);
        if (path == null) {
            return null;
        }
        Path fileName = path.getFileName();
        // getFileName is null for a root path. The comparison lowercases with Locale.ROOT, so a
        // locale such as Turkish cannot change the match, and "DEFINE.XML" also qualifies.
        if (fileName != null
                && "define.xml".equals(fileName.toString().toLowerCase(Locale.ROOT))) {
            return path;
        }
        return null;
    }

    /**
     * Runs the Define-XML conformance engine on {@code aDefineXml} with the
     * engine's default rule corpus and maps the result to a {@link ValidationReport}.
     *
     * @param aDefineXml the {@code define.xml} document to check
     * @return the conformance report
     * @throws IOException if the rules cannot be loaded or the validation fails
     */
    public ValidationReport run(Path aDefineXml) throws IOException {
        List<ConformanceRule> corpus;
        try {
            // A corpus that fails to load is rethrown as IOException, with a hint naming the
            // environment variable and the system property for the rules directory.
            corpus = RuleRepository.loadDefault();
        } catch (IllegalStateException | UncheckedIOException ex) {
            throw new IOException("Define-conformance rules could not be loaded: "
                    + ex.getMessage()
                    + " Point the COREJ_DEFINE_RULES_DIR environment variable (or the"
                    + " -Dcorej.define.rules.dir system property) at the rules directory.", ex);
        }
        LOGGER.log(System.Logger.Level.INFO, "Running Define-XML conformance check on "
                + aDefineXml + " with " + corpus.size() + " rules.");

        DefineConformanceReport report;
        try {
            DefineConformanceInput input = DefineConformanceInput.builder(aDefineXml).build();
            report = new DefineConformanceEngine(corpus).validate(input);
        } catch (RuntimeException ex) {
            throw new IOException("Define-XML conformance validation failed: " + ex.getMessage(), ex);
        }
        return toValidationReport(aDefineXml, report);
    }

    /**
     * Maps the engine's {@link DefineConformanceReport} to the format-agnostic
     * {@link ValidationReport}.
     */
    static ValidationReport toValidationReport(Path aDefineXml, DefineConformanceReport aReport) {
        // The result always holds exactly one member with the DEFINE domain, even when there are
        // no findings.
        List<ValidationFinding> findings = new ArrayList<>(aReport.findings().size());
        for (ConformanceFinding f : aReport.findings()) {
            findings.add(toFinding(f));
        }

        Path fileName = aDefineXml.getFileName();
        ValidationReportMember member = ValidationReportMember.builder()
                .domain(DOMAIN)
                .fileName(fileName != null ? fileName.toString() : aDefineXml.toString())
                .findings(findings)
                .build();

        // Rules the engine did not execute are reported as skipped, with the reason.
        List<SkippedRuleEntry> skipped = new ArrayList<>();
        for (RuleExecution exec : aReport.executions()) {
            // Every status other than EXECUTED becomes a skipped-rule row, with the DEFINE domain
            // as its dataset.
            if (exec.getStatus() != ExecutionStatus.EXECUTED) {
                skipped.add(SkippedRuleEntry.builder()
                        .coreId(exec.getRuleId())
                        .dataset(DOMAIN)
                        .reason(skipReason(exec.getStatus()))
                        .build());
            }
        }

        return ValidationReport.builder()
                .members(List.of(member))
                .skippedRules(skipped)
                .build();
    }

    /** Maps one engine {@link ConformanceFinding} to a {@link ValidationFinding}. */
    static ValidationFinding toFinding(ConformanceFinding aFinding) {
        // Blank element or attribute values are left out, so the list holds zero to two names,
        // with the element first.
        List<String> variables = new ArrayList<>(2);
        if (aFinding.getElement() != null && !aFinding.getElement().isBlank()) {
            variables.add(aFinding.getElement());
        }
        if (aFinding.getAttribute() != null && !aFinding.getAttribute().isBlank()) {
            variables.add(aFinding.getAttribute());
        }
        return ValidationFinding.builder()
                .source(SOURCE)
                .ruleId(aFinding.getRuleId())
                .kind(FindingKind.RULE_VIOLATION)
                .severity(toSeverity(aFinding.getSeverity()))
                .message(buildMessage(aFinding))
                .variableNames(variables)
                .build();
    }

    /** Builds the finding message, appending the XPath and position when present. */
    static String buildMessage(ConformanceFinding aFinding) {
        // For example, the message "Bad OID" with XPath /ODM and line 12, column 4 becomes "Bad
        // OID [/ODM] (line 12, column 4)". A column is added only when a line is present.
        StringBuilder sb = new StringBuilder(aFinding.getMessage());
        if (aFinding.getXpath() != null && !aFinding.getXpath().isBlank()) {
            sb.append(" [").append(aFinding.getXpath()).append(']');
        }
        if (aFinding.getLine() != null) {
            sb.append(" (line ").append(aFinding.getLine());
            if (aFinding.getColumn() != null) {
                sb.append(", column ").append(aFinding.getColumn());
            }
            sb.append(')');
        }
        return sb.toString();
    }

    /** Maps a define-conformance {@link net.ralsania.cdisc.define.conformance.report.Severity} to the report model. */
    static Severity toSeverity(net.ralsania.cdisc.define.conformance.report.Severity aSeverity) {
        return switch (aSeverity) {
            // REJECT folds into ERROR because the report model has no separate level for it. The
            // switch has no default, so a new engine severity stops this from compiling until it
            // is mapped.
            case REJECT, ERROR -> Severity.ERROR;
            case WARNING -> Severity.WARNING;
        };
    }

    /** Human-readable reason for a non-executed rule, surfaced on the skipped row. */
    static String skipReason(ExecutionStatus aStatus) {
        return switch (aStatus) {
            // EXECUTED is listed only because the switch must cover every status.
            // toValidationReport never asks for its reason.
            case EXECUTED -> "Executed";
            case SKIPPED_MISSING_CT -> "Skipped — no controlled-terminology provider configured";
            case SKIPPED_MISSING_FOLDER -> "Skipped — no submission folder available";
            case SKIPPED_MISSING_LIBRARY -> "Skipped — no CDISC Library provider configured";
            case NOT_APPLICABLE_VERSION -> "Not applicable to the document's Define-XML version";
        };
    }
}
