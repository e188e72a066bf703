/*
 * Builds downloadable CSV lists of monitoring URLs, one row per printer or per device. Each
 * handler queries PrinterManager with a filter and maps every BasicPrinter to a row through its
 * own extractor lambda. The whole CSV is rendered into a string first, and only then are headers,
 * a byte order mark and the body written to the response. Every URL in a row joins the request's
 * scheme and port, a host from configuration or the machine's address, the "/api" prefix, the path
 * with the id filled in, and an Authorization query parameter read from configuration.
 */
package biz.brarorex.pcng.webservices.rest.controllers.status;

import biz.brarorex.pcng.domain.BasicPrinter;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.util.NetworkUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Registered only under the applicationServer profile, the same as PrinterStatusController, whose
 * printer paths appear in these lists.
 */
@Profile("applicationServer")
@RestController
public class MonitoringUrlListController {

    private static final Logger logger = LoggerFactory.getLogger(MonitoringUrlListController.class);

    /**
     * PrinterStatusController also uses this path to build the link it returns when a printer id
     * is not found.
     */
    public static final String PRINTER_MONITORING_URLS = "/health/printers/urls";

    public static final String DEVICE_MONITORING_URLS = "/health/devices/urls";

    private final PrinterManager printerManager;

    private final ConfigManager configManager;

    @Autowired
    public MonitoringUrlListController(final PrinterManager printerManager, final ConfigManager configManager) {
        this.printerManager = printerManager;
        this.configManager = configManager;
    }

    @RequestMapping(path = PRINTER_MONITORING_URLS, method = RequestMethod.GET)
    public void printerUrls(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Rows are written by position, so the column order here must match the order of values
        // the extractor returns.
        String[] csvHeaders = {"Server Name", "Printer Name", "Location", "Status Monitoring Url (200 OK - 500 ERROR)",
                "60 min Recent Job Monitoring Url (200 OK - 500 ERROR)"};
        // The lambda captures the current request, so every URL reuses this request's scheme and
        // port; the path templates come from PrinterStatusController, so the links follow its
        // mappings.
        Function<BasicPrinter, List<String>> fieldValueExtractor = p -> Arrays.asList(
                p.getServerName(),
                p.getPrinterName(),
                p.getLocation(),
                createStatusUrl(request, PrinterStatusController.PRINTER_STATUS_URL, p),
                createHasJobsUrl(request, PrinterStatusController.PRINTER_RECENT_JOBS_URL, p)
        );
        // The CSV is built in full before anything is written, so a failure while rendering
        // propagates before any response header is set.
        String csvContent = getCsvContent(csvHeaders, fieldValueExtractor,
                printerManager.findBasicPrinters(getPrinterFilter(), "", false, 0, 0));
        writeCsvContent(response, "printer-monitoring-urls", csvContent);
    }

    /**
     * The printer list leaves out template and deleted printers; the device filter below only
     * leaves out deleted entries.
     */
    private PrinterFilter getPrinterFilter() {
        PrinterFilter filter = new PrinterFilter();
        filter.setIncludeTemplate(false);
        filter.setDeleted(false);
        return filter;
    }

    @RequestMapping(path = DEVICE_MONITORING_URLS, method = RequestMethod.GET)
    public void deviceUrls(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] csvHeaders = {"Device Name", "Location", "Status Monitoring Url (200 OK - 500 ERROR)",
                "60 min Recent Job Monitoring Url (200 OK - 500 ERROR)"};
        // Device rows have no server column, so headers and values have four entries here instead
        // of five.
        Function<BasicPrinter, List<String>> fieldValueExtractor = p -> Arrays.asList(
                p.getPrinterName(),
                p.getLocation(),
                createStatusUrl(request, "/health/devices/{id}/status", p),
                createHasJobsUrl(request, "/health/devices/{id}/has-recent-jobs", p)
        );
        String csvContent = getCsvContent(csvHeaders, fieldValueExtractor,
                printerManager.findBasicDevices(getDeviceFilter(), "", false, 0, 0));
        writeCsvContent(response, "device-monitoring-urls", csvContent);
    }

    private PrinterFilter getDeviceFilter() {
        PrinterFilter filter = new PrinterFilter();
        filter.setDeleted(false);

        return filter;
    }

    private void writeCsvContent(HttpServletResponse response, final String fileName, String csvContent)
            throws IOException {
        response.setContentType("text/csv");
        response.setCharacterEncoding("utf-8");
        // Example: fileName "device-monitoring-urls" gives "attachment;
        // filename=device-monitoring-urls.csv".
        response.setHeader("Content-Disposition", "attachment; filename=" + fileName + ".csv");
        // UTF-8 byte order mark
        response.getOutputStream().write(239);
        response.getOutputStream().write(187);
        response.getOutputStream().write(191);
        // The body is encoded to UTF-8 explicitly and written as raw bytes after the mark, not
        // through the response's writer.
        response.getOutputStream().write(csvContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes a header row and one row per printer using standard CSV quoting, so fields that
     * contain commas or quotes are escaped; an empty list gives a CSV with only the header.
     */
    private String getCsvContent(String[] headers, Function<BasicPrinter, List<String>> fieldValueExtractor,
                                 List<BasicPrinter> printers) throws IOException {
        StringWriter stringWriter = new StringWriter();
        try (CsvListWriter csv = new CsvListWriter(stringWriter, CsvPreference.STANDARD_PREFERENCE)) {
            // write header
            csv.write(Arrays.asList(headers));
            // write rows
            printers.stream().map(fieldValueExtractor)
                    .forEach(columns -> {
                        // forEach cannot throw the checked IOException, so it is wrapped in a
                        // RuntimeException, which stops the remaining rows and propagates out of
                        // the handler.
                        try {
                            csv.write(columns);
                        } catch (IOException e) {
                            logger.error("failed to write device to csv output");
                            throw new RuntimeException(e);
                        }
                    });
            // Pushes any buffered rows into the StringWriter before the string is read.
            csv.flush();
        }
        return stringWriter.toString();
    }

    /**
     * Example: id 42 with the printer status template gives root +
     * "/health/printers/42/status?Authorization=" + the configured key; replaceFirst fills only
     * the first {id}.
     */
    private String createStatusUrl(final HttpServletRequest request, final String baseUrl,
                                   final BasicPrinter p) {
        return getRootUrl(request)
                + baseUrl.replaceFirst("\\{id\\}", String.valueOf(p.getId()))
                + "?"
                + getAuthorizationToken();
    }

    /**
     * Works like the status URL but puts a fixed minutes=60 ahead of the token, which matches the
     * "60 min" header, e.g. ".../has-recent-jobs?minutes=60&Authorization=...".
     */
    private String createHasJobsUrl(final HttpServletRequest request, final String baseUrl,
                                    final BasicPrinter p) {
        return getRootUrl(request)
                + baseUrl.replaceFirst("\\{id\\}", String.valueOf(p.getId()))
                + "?minutes=60&"
                + getAuthorizationToken();
    }

    private String getAuthorizationToken() {
        return "Authorization=" + configManager.getString("health.api.key");
    }

    private String getRootUrl(final HttpServletRequest request) {
        logger.debug("getRootUrl: scheme={}, host={}, port={}", request.getScheme(), request.getServerName(),
                request.getServerPort());
        try {
            return new URI(request.getScheme(), null,
                    getServerNetworkAddress().orElse(request.getServerName()),
                    request.getServerPort(), "/api", null, null).toASCIIString();
        } catch (URISyntaxException e) {
            // This fallback is joined by hand and always uses the request's server name, never the
            // network address.
            return request.getScheme() +
                    "://" +
                    request.getServerName() +
                    ":" +
                    request.getServerPort()
                    + "/api";
        }
    }

    /**
     * A non-blank "system.network-address" setting wins; otherwise the machine IP is looked up on
     * every call. If the result is null, Optional.ofNullable lets getRootUrl use the request host.
     */
    private Optional<String> getServerNetworkAddress() {
        String serverIp = configManager.getString("system.network-address");
        if (StringUtils.isBlank(serverIp)) {
            serverIp = NetworkUtils.getIpAddress();
            logger.debug("Looked machine IP address: {}", serverIp);
        }
        return Optional.ofNullable(serverIp);
    }
}
