package biz.brarorex.pcng.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every report the program offers is registered and names a design on the class path that compiles. */
class ReportDesignsTest {

    @TempDir
    static Path home;

    @Test
    void everyReportHasACompilableDesign() throws Exception {
        // some designs name domain classes that read the server's settings when they load
        Files.copy(Path.of("src/home/server.properties"), home.resolve("server.properties"));
        System.setProperty("server.home", home.toString());
        ReportDefinitions defs = new ReportDefinitionsImpl();
        List<ReportID> unregistered = new ArrayList<>();
        for (ReportID id : ReportID.getEnumList()) {
            ReportDefinition def;
            try {
                def = defs.getReportDefinition(id);
            } catch (IllegalArgumentException e) {
                // the old Net module's reports have no definitions in the main version
                if (!id.getName().startsWith("NET_")) {
                    unregistered.add(id);
                }
                continue;
            }
            try (InputStream design = ReportManagerImpl.class.getResourceAsStream(
                    "report-designs/" + def.getJasperTemplateName() + ".jrxml")) {
                assertNotNull(design, id + ": " + def.getJasperTemplateName());
                assertNotNull(JasperCompileManager.compileReport(design), id.toString());
            }
        }
        assertEquals(List.of(), unregistered);
    }
}
