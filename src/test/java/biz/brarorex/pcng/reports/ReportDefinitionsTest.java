/*
 * Builds ReportDefinitionsImpl once against a temporary server home, then checks the report
 * definitions for every ReportID. Each id must have a definition whose Jasper design resource
 * exists and compiles. Parameter labels and localized enum values must have English texts. The
 * central data providers' combineData must merge rows from several servers as expected. The two
 * configuration reports get a dynamic-proxy PrinterManager, so their data providers run without a
 * server and the filter they pass on can be read back.
 */
package biz.brarorex.pcng.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import biz.brarorex.pcng.domain.PrintStatistics;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.reports.definitions.DeviceConfigurationReport;
import biz.brarorex.pcng.reports.definitions.PrinterConfigurationReport;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.LocalizedEnum;

import com.papercut.server.lang.PrintJobType;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperCompileManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The reports the program offers: their designs, and the texts their headers show. */
class ReportDefinitionsTest {

    @TempDir
    static Path home;

    /**
     * Shared by every test and only read after loadDefinitions.
     */
    private static ReportDefinitions defs;

    @BeforeAll
    static void loadDefinitions() throws Exception {
        // some designs and parameter types name domain classes that read the server's settings when they load
        Files.copy(Path.of("src/home/server.properties"), home.resolve("server.properties"));
        // Must be set before ReportDefinitionsImpl is created, since the classes it loads read the
        // settings then.
        System.setProperty("server.home", home.toString());
        defs = new ReportDefinitionsImpl();
    }

    @Test
    void everyReportIsRegisteredWithACompilableDesign() throws Exception {
        List<ReportID> unregistered = new ArrayList<>();
        for (ReportID id : ReportID.getEnumList()) {
            ReportDefinition def;
            try {
                // An id with no definition throws IllegalArgumentException here.
                def = defs.getReportDefinition(id);
            } catch (IllegalArgumentException e) {
                // the old Net module's reports have no definitions in the main version
                if (!id.getName().startsWith("NET_")) {
                    // Ids are collected instead of failing at once, so one run reports every
                    // unregistered id.
                    unregistered.add(id);
                }
                continue;
            }
            // The design is read as a classpath resource relative to ReportManagerImpl's package,
            // at report-designs/<template>.jrxml, and closed by try-with-resources.
            try (InputStream design = ReportManagerImpl.class.getResourceAsStream(
                    "report-designs/" + def.getJasperTemplateName() + ".jrxml")) {
                assertNotNull(design, id + ": " + def.getJasperTemplateName());
                // JasperCompileManager throws on a design it cannot compile, so reaching this
                // assertion means the design compiled.
                assertNotNull(JasperCompileManager.compileReport(design), id.toString());
            }
        }
        // Comparing with an empty list puts the offending ids in the failure message.
        assertEquals(List.of(), unregistered);
    }

    @Test
    void parameterLabelsAndFilterNamesHaveTexts() {
        List<String> missing = new ArrayList<>();
        for (ReportID id : ReportID.getEnumList()) {
            ParamDefinition[] params;
            try {
                params = defs.getReportDefinition(id).getParamDefinitions();
            } catch (IllegalArgumentException | NullPointerException e) {
                continue; // no definition in the main version, or its parameters need the running server's services
            }
            for (ParamDefinition p : params) {
                // Starts from the English label; the mutable list lets the enum names be added
                // after it.
                List<String> texts = new ArrayList<>(List.of(p.getLabel(Locale.ENGLISH)));
                // When the parameter's type is a LocalizedEnum, each constant's English name is
                // checked too.
                if (LocalizedEnum.class.isAssignableFrom(p.getDataType())) {
                    for (Object e : LocalizedEnum.getEnumList(p.getDataType())) {
                        texts.add(((LocalizedEnum) e).getLocalizedName(Locale.ENGLISH));
                    }
                }
                // A text starting with "!" counts as missing and is recorded as "id: text".
                texts.stream().filter(t -> t.startsWith("!")).forEach(t -> missing.add(id + ": " + t));
            }
        }
        assertEquals(List.of(), missing);
    }

    @Test
    void printerConfigurationListsThePrintersOfTheGivenFilter() {
        // a stand-in printer manager that notes the filter it is asked with and finds no printers
        List<PrinterFilter> asked = new ArrayList<>();
        PrinterConfigurationReport report = new PrinterConfigurationReport();
        // The proxy answers any PrinterManager method, whatever its name, by recording args[0] as
        // a PrinterFilter and returning an empty list. So the provider's call must pass the filter
        // as its first argument.
        report.setPrinterManager((PrinterManager) Proxy.newProxyInstance(PrinterManager.class.getClassLoader(),
                new Class<?>[] {PrinterManager.class}, (proxy, method, args) -> {
                    asked.add((PrinterFilter) args[0]);
                    return List.of();
                }));
        PrinterFilter filter = new PrinterFilter();
        filter.setServerName("srv1");
        DataParams params = new DataParams();
        // The data provider reads the filter from the "filter" key.
        params.setParam("filter", filter);

        // The returned data is ignored; only the filter the provider passed on is checked.
        report.getDataProvider().getData(params);

        // The filter reaching the manager must carry the server name set here, showing the
        // provider forwards the given filter.
        assertEquals("srv1", asked.get(0).getServerName());
    }

    @Test
    void deviceConfigurationListsTheDevicesOfTheGivenFilter() {
        // a stand-in printer manager that notes the filter it is asked with and finds no devices
        List<PrinterFilter> asked = new ArrayList<>();
        DeviceConfigurationReport report = new DeviceConfigurationReport();
        report.setPrinterManager((PrinterManager) Proxy.newProxyInstance(PrinterManager.class.getClassLoader(),
                new Class<?>[] {PrinterManager.class}, (proxy, method, args) -> {
                    asked.add((PrinterFilter) args[0]);
                    return List.of();
                }));
        PrinterFilter filter = new PrinterFilter();
        filter.setLikeLocation("lobby");
        DataParams params = new DataParams();
        params.setParam("filter", filter);

        report.getDataProvider().getData(params);

        // The same check for the device report, using the location pattern field.
        assertEquals("lobby", asked.get(0).getLikeLocation());
    }

    @Test
    void centralGroupByAccountKeepsSubAccountsOfOneParentApart() {
        // The two rows share their first two columns and differ in the third and in the numbers.
        List<Object[]> first = List.<Object[]>of(new Object[] {"Staff", "Project", "Alpha", "1", "10", 10L, null, 1.0, null, 2L, 0L, 0L});
        List<Object[]> second = List.<Object[]>of(new Object[] {"Staff", "Project", "Beta", "1", "20", 20L, null, 2.0, null, 4L, 0L, 0L});

        List<?> combined = (List<?>) defs.getReportDefinition(ReportID.PRINT_SUMMARY_BY_GROUP_BY_ACCOUNT)
                .getDataProvider().combineData(List.of(first, second));

        // Two rows come back, so rows whose third column differs stay separate even though the
        // first two match.
        assertEquals(2, combined.size());
    }

    @Test
    void centralJobTypeSummaryByDeviceAddsDuplexPages() {
        // Same device name and job type on srv1 and srv2; the last column holds 4 and 2.
        List<Object[]> first = List.<Object[]>of(new Object[] {"HP1", PrintJobType.PRINT, 10L, 1.0, 2L, "srv1", "hp1", "", "", "", 4L});
        List<Object[]> second = List.<Object[]>of(new Object[] {"HP1", PrintJobType.PRINT, 6L, 0.5, 0L, "srv2", "hp1", "", "", "", 2L});

        List<?> combined = (List<?>) defs.getReportDefinition(ReportID.JOB_TYPE_SUMMARY_BY_DEVICE)
                .getDataProvider().combineData(List.of(first, second));

        assertEquals(1, combined.size());
        // Both rows merge into one, and index 10 holds 4 + 2 = 6.
        assertEquals(6L, ((Object[]) combined.get(0))[10]);
    }

    @Test
    void centralPrinterListKeepsTheIdAndLatestUsageOfPrintersMergedByName() {
        // Same printer name on two servers; only the first has an id.
        Printer first = new Printer("srv1", "hp1");
        Printer second = new Printer("srv2", "hp1");
        first.setId(1001);
        for (Printer p : List.of(first, second)) {
            p.setDisplayName("hp1");
            p.setPrintStatistics(new PrintStatistics());
        }
        first.setLastUsageDate(new Date(1_000_000L));
        second.setLastUsageDate(new Date(2_000_000L));

        Printer merged = (Printer) ((List<?>) defs.getReportDefinition(ReportID.PRINTER_LIST)
                .getDataProvider().combineData(List.of(List.of(first), List.of(second)))).get(0);

        // The merged printer keeps the first one's id 1001 and the second one's later date of
        // 2,000,000 ms, so neither input wins for every field.
        assertEquals(1001L, merged.getId());
        assertEquals(new Date(2_000_000L), merged.getLastUsageDate());
    }
}
