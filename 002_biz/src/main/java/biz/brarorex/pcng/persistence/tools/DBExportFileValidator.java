/*
 * Checks that an export zip can be read before it is imported. validateZipFile runs the same path
 * checks as DBImport. It opens the db-data.xml entry and parses it with the same secure SAX parser
 * and reader wrapping. A lightweight handler only counts rows per table and prints one progress
 * line per table. validateZipFileLiquibaseChangelog checks that the zip holds a readable changelog
 * list under the directory named by the Liquibase configuration. Both methods report every problem
 * as a DBToolException.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.persistence.tools.liquibase.LiquibaseSchema;
import biz.brarorex.pcng.util.io.ReplaceInvalidUnicodeReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class DBExportFileValidator {
    private static final Logger logger = LoggerFactory.getLogger(DBExportFileValidator.class);

    /**
     * Every failure, including the missing-entry error below, is rethrown from the catch as a
     * DBToolException whose message begins "Unable to parse db export file:".
     */
    public static void validateZipFile(String zipFileName) {
        long startTime = System.currentTimeMillis();
        System.out.println("Validating export file: " + zipFileName);
        try {
            File f = validateDbExportFile(zipFileName);
            // The canonical path is used for opening the zip and in later log messages.
            zipFileName = f.getCanonicalPath();

            try (ZipFile zipFile = new ZipFile(zipFileName)) {

                // Looks up the entry by name. A null stream means the zip has no db-data.xml.
                InputStream inputStream = zipFile.getInputStream(new ZipEntry("db-data.xml"));
                if (inputStream == null) {
                    throw new DBToolException("Export zip file does not contain the entry: db-data.xml");
                }
                logger.info("Starting import file validation: {}. Size: {} bytes.",
                        zipFileName, f.length());

                SAXParser parser = DBImport.createSaxParser();

                // Nothing is saved here: rows are only counted, and tables are reported as they
                // close.
                DefaultHandler handler = new DefaultHandler() {
                    private int _rowNo;
                    private String _tableName;

                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) {
                        if (qName.equals("table")) {
                            _tableName = attributes.getValue("name");
                            _rowNo = 0;

                            // Padding the label to 50 characters lines up the "OK. Row count" text
                            // of each table.
                            System.out.print(StringUtils.rightPad("Validating '" + _tableName + "' data ... ", 50));
                        }
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        if (qName.equals("row")) {
                            _rowNo++;
                        } else if (qName.equals("table")) {
                            System.out.println("OK. Row count: " + _rowNo);
                        }
                    }
                };

                // Decodes the entry as UTF-8 through ReplaceInvalidUnicodeReader with a space
                // character, matching DBImport.processDbImport, so both see the same text.
                try (Reader r = new ReplaceInvalidUnicodeReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), ' ')) {
                    InputSource source = new InputSource(r);
                    parser.parse(source, handler);
                }

                System.out.println("\nDB export file validated OK. Took " + (System.currentTimeMillis() - startTime) / 1000.0 + " seconds.");
            }

        } catch (Exception e) {
            throw new DBToolException("Unable to parse db export file: " + e.getMessage(), e);

        } finally {
            // Runs on success and failure alike, printing a blank line and logging the elapsed
            // time.
            System.out.println();
            logger.debug("Validation took {} seconds.", (System.currentTimeMillis() - startTime) / 1000.0);
        }
    }

    /**
     * Throws DBToolException if the path is a directory, missing or unreadable, checked in that
     * order.
     */
    private static File validateDbExportFile(final String zipFileName) {
        File f = new File(zipFileName);
        DBImport.validateZipFile(zipFileName, f);

        return f;
    }


    /**
     * Looks for an entry named exactly "<changelog dir name>/<changelog list name>", using only
     * the last path component of each. For example, directory .../lq and list .../master.xml
     * require the entry "lq/master.xml". The entry must yield at least one line.
     */
    public static void validateZipFileLiquibaseChangelog(final String zipFileName) {
        LiquibaseSchema liquibaseSchema = LiquibaseSchema.configure(BootConfig.getInstance());
        String changeLogDirName = liquibaseSchema.getChangeLogDir().getName();
        String changeLog = liquibaseSchema.getChangeLogList().getName();
        try {
            try (ZipFile zipFile = new ZipFile(zipFileName)) {
                ZipEntry liquibaseChangeLogList = zipFile.stream()
                        .filter(zipEntry -> zipEntry.getName()
                                .equals(changeLogDirName + "/" + changeLog))
                        .findFirst().orElseThrow(() ->
                                new DBToolException("Import file does not contain Liquibase scripts: " + zipFileName));

                // Reads the whole entry but checks only that it is not empty.
                if (IOUtils.readLines(zipFile.getInputStream(liquibaseChangeLogList),
                        Charset.defaultCharset()).isEmpty()) {
                    throw new DBToolException("Unable to read Liquibase script from import file " + zipFileName);
                }
            }
        } catch (IOException e) {
            // Failures to open or read the zip are reported with this fixed message.
            throw new DBToolException("Cannot open import file: " + zipFileName);
        }
    }
}
