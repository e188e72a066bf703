package biz.brarorex.pcng.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The labels of every report parameter and the names of the filter values shown in report headers have texts. */
class ReportHeaderTextsTest {

    @TempDir
    static Path home;

    @Test
    void parameterLabelsAndFilterNamesHaveTexts() throws Exception {
        // some parameter types read the server's settings when they load
        Files.copy(Path.of("src/home/server.properties"), home.resolve("server.properties"));
        System.setProperty("server.home", home.toString());
        ReportDefinitions defs = new ReportDefinitionsImpl();
        List<String> missing = new ArrayList<>();
        for (ReportID id : ReportID.getEnumList()) {
            ParamDefinition[] params;
            try {
                params = defs.getReportDefinition(id).getParamDefinitions();
            } catch (IllegalArgumentException | NullPointerException e) {
                continue; // no definition in the main version, or its parameters need the running server's services
            }
            for (ParamDefinition p : params) {
                List<String> texts = new ArrayList<>(List.of(p.getLabel(Locale.ENGLISH)));
                if (LocalizedEnum.class.isAssignableFrom(p.getDataType())) {
                    for (Object e : LocalizedEnum.getEnumList(p.getDataType())) {
                        texts.add(((LocalizedEnum) e).getLocalizedName(Locale.ENGLISH));
                    }
                }
                texts.stream().filter(t -> t.startsWith("!")).forEach(t -> missing.add(id + ": " + t));
            }
        }
        assertEquals(List.of(), missing);
    }
}
