/*
 * Runs DBTools.main as the command line would, capturing what it prints, against a Derby database
 * created once under a temporary server home. One test checks the schema version that init-db
 * writes. The other exports, imports that export, and exports again, then compares the per-table
 * row counts. Both tests share the one database.
 */
package biz.brarorex.pcng.persistence.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** db-tools on a fresh internal Derby database, with the schema scripts of this source tree (src/sql). */
class DBToolsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void createAndInitialise() throws IOException {
        // Sets up the home with data and logs folders and the shipped settings file, then points
        // the tools at it through server.home.
        Files.createDirectories(home.resolve("data"));
        Files.createDirectories(home.resolve("logs"));
        Files.copy(Path.of("src/home/server.properties"), home.resolve("server.properties"));
        System.setProperty("server.home", home.toString());
        // Only init-db's success message is checked; create-internal-db's output is ignored.
        dbTools("create-internal-db");
        assertTrue(dbTools("init-db").contains("The database was initialized successfully."));
    }

    @Test
    void initDbCreatesTheCurrentSchema() {
        assertEquals("40", configValue("system.schema-version"));
    }

    @Test
    void importLoadsWhatWasExported() {
        // Comparing the "Exported" lines of the first and second export shows that the import
        // loaded each table with as many rows as were exported.
        String exported = dbTools("export-db", "-f", home.resolve("first.zip").toString());
        String imported = dbTools("import-db", "-f", "-q", home.resolve("first.zip").toString());
        String exportedAgain = dbTools("export-db", "-f", home.resolve("second.zip").toString());
        assertTrue(imported.contains("Imported 29 rows into table tbl_sequences."));
        assertEquals(rowCounts(exported), rowCounts(exportedAgain));
        assertTrue(rowCounts(exported).contains("Exported 2 rows from table tbl_config."));
    }

    private static List<String> rowCounts(String exportOutput) {
        return exportOutput.lines().filter(l -> l.startsWith("Exported ")).toList();
    }

    private static String configValue(String key) {
        List<String> lines = dbTools("get-config", key).lines().toList();
        // The value is the last printed line, trimmed; the lines before it are other output of the
        // tool.
        return lines.get(lines.size() - 1).trim();
    }

    private static String dbTools(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes everything main prints land in the buffer by the time it returns.
        System.setOut(new PrintStream(printed, true));
        try {
            DBTools.main(args);
        } finally {
            // Restoring in finally keeps System.out pointing at the console for later tests even
            // when main throws.
            System.setOut(out);
        }
        return printed.toString();
    }
}
