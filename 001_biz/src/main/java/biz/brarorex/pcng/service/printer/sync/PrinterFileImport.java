/*
 * Imports printers from a tab-separated file whose header row names the columns.
 * processImportReader checks the header against the processors map, reads records one at a time
 * into PrinterImportItem beans and passes each one to a consumer. The file variant uses
 * handleItem, which creates the printer if needed and copies the optional fields onto it. Progress
 * and errors go to the logs and, when one is given, to a TaskStatus in the user's locale. The
 * first bad record stops the import with false, after earlier records have already reached the
 * consumer.
 */
package biz.brarorex.pcng.service.printer.sync;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ReentrantLockHelper;
import biz.brarorex.pcng.util.TaskStatus;
import biz.brarorex.pcng.util.io.Files;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.service.TransactionHelper;
import com.papercut.server.lang.service.UserLocaleManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.StrReplace;
import org.supercsv.cellprocessor.constraint.StrMinMax;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.comment.CommentStartsWith;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.prefs.CsvPreference;

import static java.util.Map.entry;
import static java.util.Optional.empty;
import static java.util.Optional.of;

@Service
public class PrinterFileImport {
    private static final Logger logger = LoggerFactory.getLogger(PrinterFileImport.class);

    /**
     * Turns a cell that is exactly "-" into "", so a file can ask for a field to be cleared rather
     * than left alone.
     */
    private final StrReplace hyphenToEmpty = new StrReplace("^-$", "");

    /**
     * Keyed by header name. The two name columns are required and take 1 to 250 characters. The
     * other columns are wrapped in Optional, so an empty cell arrives as null. Length is checked
     * before the hyphen rule, so "-" passes printUrl's minimum of 1 and then becomes "".
     */
    private final Map<String, CellProcessor> processors = Map.ofEntries(
            entry("serverName", new StrMinMax(1, 250)),
            entry("printerName", new StrMinMax(1, 250)),
            entry("location", new Optional(new StrMinMax(0, 255, hyphenToEmpty))),
            entry("printUrl", new Optional(new StrMinMax(1, 1000, hyphenToEmpty))),
            entry("alternateId", new Optional(new StrMinMax(0, 1000, hyphenToEmpty))),
            entry("notes", new Optional(new StrMinMax(0, 2000, hyphenToEmpty)))
    );

    private final ApplicationLogManager appLogManager;
    private final PrinterManager printerManager;
    private final TransactionHelper transactionHelper;
    private final UserLocaleManager userLocaleManager;

    public PrinterFileImport(ApplicationLogManager appLogManager, PrinterManager printerManager, TransactionHelper transactionHelper, UserLocaleManager userLocaleManager) {
        this.appLogManager = appLogManager;
        this.printerManager = printerManager;
        this.transactionHelper = transactionHelper;
        this.userLocaleManager = userLocaleManager;
    }

    public boolean importPrinters(@Nullable TaskStatus taskStatus, File file) {
        // The reader is closed whatever the result; an IOException from opening or closing it is
        // rethrown unchecked.
        try (InputStreamReader fileReader = Files.discardBomReader(file)) {
            Consumer<PrinterImportItem> consumer = this::handleItem;

            return importPrinters(taskStatus, fileReader, consumer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean importPrinters(@Nullable TaskStatus taskStatus, InputStreamReader stream, Consumer<PrinterImportItem> consumer) {
        return processImportStream(taskStatus, stream, consumer);
    }

    public boolean processImportStream(@Nullable TaskStatus taskStatus, InputStreamReader stream, Consumer<PrinterImportItem> consumer) {
        CsvBeanReader reader = getTsvReader(stream);

        return processImportReader(taskStatus, reader, consumer);
    }

    private boolean processImportReader(TaskStatus taskStatus, CsvBeanReader reader, Consumer<PrinterImportItem> consumer) {
        logStatus(taskStatus, "PrinterFileImport.started");

        final String[] headers;
        try {
            headers = reader.getHeader(true);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Only names outside the map are rejected, and the import stops before any record is read.
        // The header is not required to contain serverName or printerName.
        var unknownField = Arrays.stream(headers).filter((it) -> !processors.containsKey(it)).findFirst();
        if (unknownField.isPresent()) {
            logError(taskStatus, "PrinterFileImport.unknown-header-field", unknownField.get());
            return false;
        }

        // One processor per column, in the order the header lists them.
        CellProcessor[] processorsForHeaders = Arrays.stream(headers).map(processors::get).toArray(CellProcessor[]::new);
        // Starts at 1 for the header and is raised before each read, so the first data record is
        // 2. When read returns null it is lowered again, so a header plus three records ends at 4,
        // the number reported as complete. Skipped comment and empty lines are not counted.
        int lineNum = 1;
        PrinterImportItem line;
        do {
            try {
                ++lineNum;
                line = reader.read(PrinterImportItem.class, headers, processorsForHeaders);
                if (line != null) {
                    // Progress is reported at records 100, 200 and so on, with the header counted
                    // as 1.
                    if ((lineNum % 100) == 0) {
                        logDetail(taskStatus, "PrinterFileImport.progress", String.valueOf(lineNum));
                    }

                    consumer.accept(line);
                } else {
                    --lineNum;
                }
            } catch (Exception e) {
                var errorMsg = e.getMessage() != null
                        ? e.getMessage()
                        : e.toString();

                // An IllegalArgumentException whose message contains "same size" is reported as an
                // unexpected column count instead of its raw text.
                if (e instanceof IllegalArgumentException && e.getMessage() != null && e.getMessage().contains("same size")) {
                    errorMsg = getMessage("PrinterFileImport.unexpected-columns");
                }
                logError(taskStatus, "PrinterFileImport.error-on-line", String.valueOf(lineNum), errorMsg);
                // The first failing record ends the import, and its reported line is the record
                // counter above.
                return false;
            }
        } while (line != null);

        logStatus(taskStatus, "PrinterFileImport.complete", String.valueOf(lineNum));

        return true;
    }

    private CsvBeanReader getTsvReader(InputStreamReader stream) {
        // Reads tab-separated values and skips lines starting with # as well as empty lines.
        // Unquoted values lose surrounding spaces, and a quoted value may span up to 100 physical
        // lines.
        return new CsvBeanReader(stream, new CsvPreference.Builder(CsvPreference.TAB_PREFERENCE)
                .ignoreEmptyLines(true)
                .skipComments(new CommentStartsWith("#"))
                .surroundingSpacesNeedQuotes(true)
                .maxLinesPerRow(100)
                .build());
    }

    private void handleItem(final PrinterImportItem item) {
        // Each item gets its own transaction rather than one for the whole file.
        transactionHelper.runInTransaction((Runnable) () -> {
            // The CreatePrinter lock is keyed by the printer's display name, so concurrent creates
            // of the same server and printer pair are serialized. The first element of the
            // returned pair is taken as the printer id.
            Long printerId = (Long) ((Pair) ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName(item.getServerName(), item.getPrinterName()), (ReentrantLockHelper.RunnableWithResult) () -> printerManager.createPrinterIfRequired(item.getServerName(), item.getPrinterName(), item.getLocation(), null))).get0();
            Printer printer = printerManager.getPrinterById(printerId);
            //noinspection ConstantValue
            if (printer != null) {
                // Each optional field is copied only when it is non-null, so an empty cell keeps
                // the stored value.
                if (item.getPrintUrl() != null) {
                    // An empty URL, produced from "-", clears the print URL. Any other text must
                    // parse as a URI, or the transaction fails with a RuntimeException.
                    if (item.getPrintUrl().isEmpty()) {
                        printer.setPrintUrl(empty());
                    } else {
                        try {
                            printer.setPrintUrl(of(new URI(item.getPrintUrl())));
                        } catch (URISyntaxException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                //noinspection ConstantValue
                if (item.getLocation() != null) {
                    printer.setLocation(item.getLocation());
                }

                //noinspection ConstantValue
                if (item.getAlternateId() != null) {
                    // Wrapped in an Optional even when "", so "-" stores an empty id rather than
                    // none.
                    printer.setAlternateId(of(item.getAlternateId()));
                }

                //noinspection ConstantValue
                if (item.getNotes() != null) {
                    printer.setNotes(item.getNotes());
                }
            }
        });
    }

    private String getMessage(String key, String... args) {
        return Messages.getString(getClass(), key, args);
    }

    private String getMessageUserLocale(String key, String... args) {
        return Messages.getString(getClass(), userLocaleManager.getUserLocale(), key, args);
    }

    /**
     * Writes the key and args to the application log and, when a task status is given, shows the
     * message there in the user's locale.
     */
    private void logStatus(TaskStatus taskStatus, String key, String... args) {
        appLogManager.logInfo(getClass(), key, args);
        if (taskStatus != null) {
            taskStatus.setMessage(getMessageUserLocale(key, args));
        }
    }

    /**
     * Unlike logStatus, this goes only to the debug log, which suits the frequent progress
     * messages.
     */
    private void logDetail(TaskStatus taskStatus, String key, String... args) {
        logger.debug(getMessage(key, args));
        if (taskStatus != null) {
            taskStatus.setMessage(getMessageUserLocale(key, args));
        }
    }

    private void logError(TaskStatus taskStatus, String key, String... args) {
        if (taskStatus != null) {
            taskStatus.setMessage(getMessageUserLocale(key, args));
        }
        // The detail is resolved with getMessage, without the user's locale, and wrapped in the
        // app-log-error entry.
        appLogManager.logError(getClass(), "PrinterFileImport.app-log-error", getMessage(key, args));
    }
}
