// Stand-in for the Define-XML conformance engine (outside code; see README.md).
package net.ralsania.cdisc.define.conformance.engine;

import java.nio.file.Path;

/** What a run checks: the define.xml document. */
public final class DefineConformanceInput {

    private final Path defineXml;

    private DefineConformanceInput(Path aDefineXml) {
        defineXml = aDefineXml;
    }

    public static Builder builder(Path aDefineXml) {
        return new Builder(aDefineXml);
    }

    public Path getDefineXml() {
        return defineXml;
    }

    public static final class Builder {

        private final Path defineXml;

        private Builder(Path aDefineXml) {
            defineXml = aDefineXml;
        }

        public DefineConformanceInput build() {
            return new DefineConformanceInput(defineXml);
        }
    }
}
