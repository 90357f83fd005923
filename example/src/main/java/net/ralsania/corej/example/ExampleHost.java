/*
 * Command-line host for the local manager: main takes the first argument as the job name, and run
 * dispatches each job to CoreLocalDataTableManager calls and prints the result. The remaining
 * arguments are passed as a mutable list that the helpers consume as they go. open removes the
 * library path and each --open pair, so values only sees the Name=value arguments that are left.
 * For the same reason, a picker's kind has to be taken from the list before the library is opened.
 */
package net.ralsania.corej.example;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ralsania.corej.core.RuleLanguage;
import net.ralsania.datatable.dictionary.DictionaryType;
import net.ralsania.datatable.dictionary.InstallRequest;
import net.ralsania.datatable.dictionary.Options;
import net.ralsania.datatable.io.LabeledOption;
import net.ralsania.datatable.io.Property;
import net.ralsania.datatable.manager.IDataTableLibraryRef;
import net.ralsania.datatable.manager.local.core.CoreLocalDataTableManager;
import net.ralsania.datatable.metadatacache.SeedRequest;
import net.ralsania.datatable.report.SkippedRuleEntry;
import net.ralsania.datatable.report.ValidationFinding;
import net.ralsania.datatable.report.ValidationReport;
import net.ralsania.datatable.report.ValidationReportMember;

/**
 * A short host for the browser module: it creates the manager the browser would, opens the libraries named on the
 * command line, runs one job and prints its result.
 *
 * <pre>
 * properties LIBRARY                          the CORE dialog's properties, pre-filled for the library
 * options KIND LIBRARY [Name=value ...]       a picker's options: packages, rules, tables or products
 * check LIBRARY [Name=value ...]              the CORE check; further libraries open with --open PATH
 * define DEFINE_XML                           the Define-XML check
 * dictionaries                                the dictionary store, types, notices and versions
 * install TYPE [FOLDER] [--dry-run] [--skip-installed] [--set-default]
 * seed TARGET (--local FOLDER | --ref REF) [--dry-run] [--overwrite]
 * language                                    the rule-language surface
 * </pre>
 */
public final class ExampleHost {

    /**
     * A single manager serves the whole run, so libraries opened with --open are still available
     * when the check runs.
     */
    private final CoreLocalDataTableManager manager = new CoreLocalDataTableManager();

    private ExampleHost() {
    }

    public static void main(String[] aArgs) throws IOException {
        // With no job to run, the host prints usage and exits with status 2.
        if (aArgs.length == 0) {
            System.err.println("usage: properties|options|check|define|dictionaries|install|seed|language ...");
            System.exit(2);
        }
        // The arguments are copied into an ArrayList because a subList of Arrays.asList cannot
        // shrink, and open and values both remove elements.
        new ExampleHost().run(aArgs[0], new ArrayList<>(Arrays.asList(aArgs).subList(1, aArgs.length)));
    }

    private void run(String aJob, List<String> aArgs) throws IOException {
        switch (aJob) {
            case "properties" -> {
                IDataTableLibraryRef library = open(aArgs);
                for (Property p : manager.getCoreCheckProperties(library)) {
                    // Allowed values are printed only when the list is present and not empty.
                    System.out.println(p.name() + " = " + p.defaultValue()
                            + (p.allowedValues() == null || p.allowedValues().isEmpty() ? "" : "  " + p.allowedValues()));
                }
            }
            case "options" -> {
                // The kind comes before the library path, so it is removed first.
                String kind = aArgs.removeFirst();
                IDataTableLibraryRef library = open(aArgs);
                Map<Property, String> values = values(library, aArgs);
                List<LabeledOption> options = switch (kind) {
                    case "packages" -> manager.getCoreCheckPackageOptions(library, values);
                    case "rules" -> manager.getCoreCheckRuleOptions(library, values);
                    case "tables" -> manager.getCoreCheckTableOptions(library, values);
                    case "products" -> manager.getCoreCheckMetadataProductOptions(library, values);
                    default -> throw new IllegalArgumentException("no picker " + kind);
                };
                options.forEach(o -> System.out.println(o.value() + "  " + o.label()));
            }
            case "check" -> {
                IDataTableLibraryRef library = open(aArgs);
                // Each progress event is printed as type and done/total while the check runs.
                print(manager.runCoreCheck(library, values(library, aArgs), event -> {
                    System.out.println("progress: " + event.type() + " " + event.done() + "/" + event.total());
                    return 0;
                }));
            }
            case "define" -> {
                IDataTableLibraryRef library = open(aArgs);
                // Define check with an empty property map; only the library and any --open paths
                // are used.
                print(manager.runDefineCheck(library, Map.of()));
            }
            case "dictionaries" -> {
                Path store = manager.getDictionaryStore();
                System.out.println("store: " + store);
                System.out.println("bound: " + manager.getDictionarySelectedVersions(store));
                for (DictionaryType type : manager.getDictionaryTypes()) {
                    System.out.println(type.id() + " (" + type.label() + ", " + type.tier() + "): installed "
                            + manager.getDictionaryInstalledVersions(store, type.id()));
                    String notice = manager.getDictionaryLicenceNotice(type.id());
                    if (!notice.isBlank()) {
                        System.out.println("  " + notice.replace("\n", "\n  "));
                    }
                }
            }
            case "install" -> {
                // remove(Object) returns true when the flag was present and removes it. Flags can
                // therefore appear anywhere, and they are gone before TYPE and FOLDER are read by
                // position.
                Options options = new Options(aArgs.remove("--dry-run"), aArgs.remove("--skip-installed"),
                        aArgs.remove("--set-default"));
                InstallRequest request = new InstallRequest(aArgs.getFirst(),
                        aArgs.size() > 1 ? Path.of(aArgs.get(1)) : null);
                manager.installDictionaries(manager.getDictionaryStore(), List.of(request), options,
                        outcome -> System.out.println(outcome.type() + ": " + outcome.status() + " "
                                + (outcome.version() == null ? "" : outcome.version() + " ")
                                + (outcome.message() == null ? "" : outcome.message())));
            }
            case "seed" -> {
                // Each flag's value is the argument right after it. The flags stay in the list, so
                // TARGET must be the first argument.
                int local = aArgs.indexOf("--local");
                int ref = aArgs.indexOf("--ref");
                SeedRequest request = new SeedRequest(Path.of(aArgs.getFirst()),
                        local < 0 ? null : Path.of(aArgs.get(local + 1)), ref < 0 ? null : aArgs.get(ref + 1),
                        aArgs.contains("--dry-run"), aArgs.contains("--overwrite"));
                System.out.println(manager.seedMetadataCache(request, null));
            }
            case "language" -> System.out.print(RuleLanguage.goldenText());
            default -> throw new IllegalArgumentException("no job " + aJob);
        }
    }

    /** Opens the library the first argument names, and each library after {@code --open}. */
    private IDataTableLibraryRef open(List<String> aArgs) throws IOException {
        IDataTableLibraryRef library = manager.openLibrary(Path.of(aArgs.removeFirst()));
        // Each pass searches again after removing, because positions shift. Removing at i twice
        // takes out the flag and then its path. If --open is the last argument, the second remove
        // throws IndexOutOfBoundsException.
        for (int i = aArgs.indexOf("--open"); i >= 0; i = aArgs.indexOf("--open")) {
            aArgs.remove(i);
            manager.openLibrary(Path.of(aArgs.remove(i)));
        }
        return library;
    }

    /** The dialog's values: each property's pre-filled value, replaced by a {@code Name=value} argument. */
    private Map<Property, String> values(IDataTableLibraryRef aLibrary, List<String> aArgs) throws IOException {
        // A name is kept only when = is not the first character. Arguments with no = are ignored.
        // The split happens at the first =, so a value can contain =. If a name is given twice,
        // the later value wins.
        Map<String, String> given = new LinkedHashMap<>();
        for (String arg : aArgs) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                given.put(arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        Map<Property, String> values = new LinkedHashMap<>();
        for (Property p : manager.getCoreCheckProperties(aLibrary)) {
            // Removing each matched name leaves only unknown names in given. If a property has no
            // default and no argument, its value is an empty string.
            String value = given.remove(p.name());
            values.put(p, value != null ? value : p.defaultValue() == null ? "" : p.defaultValue());
        }
        if (!given.isEmpty()) {
            // For example, Foo=1 where the library has no property Foo throws with the message "no
            // property named [Foo]".
            throw new IllegalArgumentException("no property named " + given.keySet());
        }
        return values;
    }

    private static void print(ValidationReport aReport) {
        for (ValidationReportMember member : aReport.getMembers()) {
            System.out.println(member.getDomain() + " (" + member.getFileName() + "): " + member.getFindings().size()
                    + " findings");
            for (ValidationFinding f : member.getFindings()) {
                // Row and USUBJID are left out when null, and the values list is left out when
                // empty.
                System.out.println("  " + f.getRuleId() + " " + f.getSeverity()
                        + (f.getRow() == null ? "" : " row " + f.getRow())
                        + (f.getUsubjid() == null ? "" : " " + f.getUsubjid()) + ": " + f.getMessage()
                        + (f.getValues().isEmpty() ? "" : " " + f.getValues()));
            }
        }
        System.out.println("skipped rules: " + aReport.getSkippedRules().size());
        for (SkippedRuleEntry s : aReport.getSkippedRules()) {
            System.out.println("  " + s.getCoreId() + " on " + s.getDataset() + ": " + s.getReason());
        }
    }
}
