/*
 * Holds the settings of one data export integration: which data types are exported, where CSV
 * files go, how many days of history to export, how long files are kept, and descriptive text. A
 * relative export directory is resolved under the server's data integrations home when the object
 * is built. Progress of the historical export is kept in a hidden state file under that home, one
 * type name per line, appended to by setHistoricalExportDone and scanned by
 * isHistoricalExportDone. getFilePath places dated CSV files in year and month subfolders of the
 * export directory.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.server.ServerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataExportConfig {
    private static final Logger logger = LoggerFactory.getLogger(DataExportConfig.class);

    public static final String HISTORICAL_DATA_DAYS_BACK = "data.export-historical-data.days-back";
    public static final String DIRECTORY = "data.export.directory";
    public static final String TYPES = "data.export.types";
    public static final String DELETE_FILES_OLDER_THAN_DAYS = "data.export.delete-files-older-than.days";
    public static final String NAME = "integration.name";
    public static final String INFO = "integration.info";
    public static final String HELP = "integration.help";
    public static final String URL = "integration.url";
    public static final String TEST_MODE = "test.mode";

    private final int historicalDataDaysBack;
    private final int deleteFilesOlderThanDays;
    private final String configName;
    private final String directory;
    private final String name;
    private final String info;
    private final String help;
    private final String link;
    private final String types;
    private final boolean testMode;

    /**
     * Only mutable field; it starts false and changes only through setInError.
     */
    private boolean inError;

    public DataExportConfig(int historicalDataDaysBack, int deleteFilesOlderThanDays, @Nullable String configName,
                            @Nullable String directory, @Nullable String types, @Nullable String name,
                            @Nullable String info, @Nullable String help, @Nullable String link, boolean testMode) {
        this.historicalDataDaysBack = historicalDataDaysBack;
        this.deleteFilesOlderThanDays = deleteFilesOlderThanDays;
        this.configName = configName;
        this.directory = getHomeDirectory(directory);
        this.name = name;
        this.info = info;
        this.help = help;
        this.link = link;
        this.types = types;
        this.testMode = testMode;
        this.inError = false;
    }

    /**
     * Defaults mean no history export and 60-day retention; all strings stay null, so
     * isValidConfig returns false for this instance.
     */
    public DataExportConfig() {
        this(0, 60, null, null, null, null, null, null,
                null, false);
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getHelp() {
        return help;
    }

    public String getLink() {
        return link;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    boolean isExportEnabled(DataExportEventHandler.Type<?> dataType) {
        if (types == null) {
            return false;
        }
        // The types setting is a comma-separated list matched after trimming and ignoring case, so
        // "orders, Users" enables a type whose toString is "users".
        return Arrays.stream(types.split(","))
                .anyMatch(str -> str.trim().equalsIgnoreCase(dataType.toString()));
    }

    boolean isHistoricalExportFinished(DataExportEventHandler.Type<?> dataType) {
        // A days-back of zero or less counts as finished at once, and the short-circuit then skips
        // reading the state file.
        return getHistoricalDataDaysBack() <= 0 || isHistoricalExportDone(dataType);
    }

    @Nullable
    private String getHomeDirectory(@Nullable String directory) {
        if (directory == null) {
            return null;
        }

        if (Paths.get(directory).isAbsolute()) {
            return directory;
        }

        // A relative value such as "exports" becomes the integrations home plus "/data/exports";
        // absolute paths are kept unchanged.
        return ServerConfig.getInstance().getDataIntegrationsHome() + "/data/" + directory;
    }

    /**
     * Checks that all required fields have been set (are not null).
     *
     * @return true if all required fields are set, false otherwise.
     */
    public boolean isValidConfig() {
        return directory != null && name != null && info != null && help != null && link != null && types != null;
    }

    int getHistoricalDataDaysBack() {
        return historicalDataDaysBack;
    }

    int getDeleteFilesOlderThanDays() {
        return deleteFilesOlderThanDays;
    }

    public String getDirectory() {
        return directory;
    }

    boolean isHistoricalExportDone(DataExportEventHandler.Type<?> dataType) {
        // The state file name embeds configName, so each config tracks its own progress; a null
        // configName gives the literal name ".null-historical-export-done".
        Path path = Paths.get(ServerConfig.getInstance().getDataIntegrationsHome(), getStateFileName());

        if (!path.toFile().exists()) {
            return false;
        }

        try {
            List<String> exportTypes = Files.readAllLines(path);
            for (String type : exportTypes) {
                if (StringUtils.equalsIgnoreCase(type, dataType.toString())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A read failure is logged and reported as not done, so the historical export for that
            // type may run again.
            logger.error("Data Export: Failed to read historical export state file", e);
        }

        return false;
    }

    void setHistoricalExportDone(DataExportEventHandler.Type<?> dataType) {
        Path path = Paths.get(ServerConfig.getInstance().getDataIntegrationsHome(), getStateFileName());
        File historicalExportStateFile = path.toFile();

        try {
            // createNewFile leaves an existing file untouched, and the writer opens in append
            // mode, so earlier lines are kept; calling this twice for one type writes its name
            // twice, which the reader tolerates.
            historicalExportStateFile.createNewFile();
            try (FileWriter writer = new FileWriter(historicalExportStateFile, true)) {
                writer.write(dataType.toString() + "\n");
                logger.debug("Data Export: Add {} to the historical export state file.", dataType);
            }
        } catch (IOException e) {
            logger.error("Data Export: Failed to create historical export state file at {}", historicalExportStateFile.getAbsolutePath(), e);
        }
    }

    private String getStateFileName() {
        // The leading dot hides the file on Unix-like systems.
        return "." + configName + "-historical-export-done";
    }

    Path getFilePath(String prefix, LocalDate localDate) {
        String year = String.valueOf(localDate.getYear());
        String month = localDate.format(DateTimeFormatter.ofPattern("MM"));
        // LocalDate.toString gives the ISO year-month-day form, so the file is the prefix followed
        // by that date plus ".csv", inside a year folder and a two-digit month folder.
        String fileName = prefix + localDate + ".csv";
        String destinationDir = getDirectory();
        // Paths.get throws NullPointerException if the directory is null, so callers should use a
        // config that passes isValidConfig.
        return Paths.get(destinationDir, year, month, fileName);
    }

    public boolean isTestMode() {
        return testMode;
    }
}
