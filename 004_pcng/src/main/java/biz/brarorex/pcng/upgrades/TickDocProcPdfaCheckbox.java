/*
 * Sets the PDF/A option to "Y" for each scan action that findDocProcEnabledScanActions matches and
 * that has PDF or searchable PDF output turned on, as a Liquibase custom change.
 * generateStatements first requires the system.install-id config key. It then loads the candidate
 * ids with one query and reads each one's PDF flags through getScanActionAttributeValue. For each
 * qualifying id it adds an update of the existing PDF/A row, or an insert when no such row exists.
 * The result is kept in a static field, so later calls return the first array without querying
 * again.
 */
package biz.brarorex.pcng.upgrades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;
import liquibase.statement.core.UpdateStatement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TickDocProcPdfaCheckbox implements CustomSqlChange {

    protected static final Logger logger = LoggerFactory.getLogger(TickDocProcPdfaCheckbox.class);

    private static final String NAME_FILE_TYPE_DOCX = "file.type.docx.enabled";
    private static final String NAME_FILE_TYPE_PDF = "file.type.pdf.enabled";
    private static final String NAME_FILE_TYPE_PDFA = "file.type.pdf.pdfa.enabled";
    private static final String NAME_FILE_TYPE_PDF_COMPRESSION = "file.type.pdf.compression.level";
    private static final String NAME_FILE_TYPE_SEARCHABLE_PDF = "file.type.searchable.pdf.enabled";
    private static final String NAME_REMOVE_BLANK_PAGES = "remove-blank-pages.enabled";
    private static final String NAME_SPLIT_BY_PAGE = "split.by-page.enabled";
    private static final String NAME_SPLIT_BY_PAGE_VALUE = "split.by-page.value";
    private static final String NAME_SPLIT_ON_BLANK = "split.on-blank.enabled";
    private static final String SYSTEM_INSTALL_ID = "system.install-id";
    /**
     * VALUE_EMPTY, VALUE_ZERO and VALUE_N serve only as excluded values in
     * findDocProcEnabledScanActions.
     */
    private static final String VALUE_EMPTY = "";
    private static final String VALUE_ZERO = "0";
    private static final String VALUE_N = "N";
    private static final String VALUE_Y = "Y";

    /**
     * Shared by every instance in the JVM; once set, even to an empty array, generateStatements
     * returns it unchanged.
     */
    private static SqlStatement[] cachedStatements = null;

    @Override
    public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
        if (cachedStatements == null) {
            List<SqlStatement> statements = new LinkedList<>();

            // just make sure we have installed system
            try {
                // Requires a JDBC-backed connection; the reads below go straight through it rather
                // than through Liquibase statements.
                JdbcConnection connection = (JdbcConnection) database.getConnection();
                ConfigDAO configDAO = new ConfigDAO(connection);

                // Without the install-id key no scan action is examined, and an empty array is
                // cached.
                if (configDAO.hasKey(SYSTEM_INSTALL_ID)) {
                    List<Integer> saIds = findDocProcEnabledScanActions(connection);

                    logger.info("DocProc enabled ScanActionIds found are: {}", saIds);

                    for (Iterator<Integer> integerIterator = saIds.iterator(); integerIterator.hasNext(); ) {
                        int saId = integerIterator.next();

                        String pdfVal = getScanActionAttributeValue(connection, saId, NAME_FILE_TYPE_PDF);
                        String sPdfVal = getScanActionAttributeValue(connection, saId, NAME_FILE_TYPE_SEARCHABLE_PDF);

                        // Both checks ignore case and accept null, so "y" counts and a missing row
                        // does not. A matched scan action with neither PDF flag set gets no
                        // change.
                        if (StringUtils.equalsIgnoreCase(pdfVal, VALUE_Y) || StringUtils.equalsIgnoreCase("Y", sPdfVal)) {

                            // see if we have the PDF/A config line
                            if (scanActionAttributeExists(connection, saId, NAME_FILE_TYPE_PDFA)) {
                                String val = getScanActionAttributeValue(connection, saId, NAME_FILE_TYPE_PDFA);

                                // if it is not "Y", then update it to "Y"
                                if (!StringUtils.equalsIgnoreCase(val, VALUE_Y)) {
                                    statements.add(createUpdateStatement(saId, VALUE_Y));
                                }
                            } else {
                                statements.add(createInsertStatement(saId, VALUE_Y));
                            }
                        }
                    }
                }

            } catch (Throwable e) {
                // Any failure, including runtime errors, is wrapped. cachedStatements stays null
                // because the assignment below is skipped, so a later call queries again.
                throw new CustomChangeException(e.getMessage(), e);
            }

            cachedStatements = statements.toArray(new SqlStatement[0]);
        }
        return cachedStatements;
    }

    /**
     * Finds the scan_action_id's of the scan actions that have any of these attributes
     * in tbl_scan_action_attribute:
     * <pre>
     *  - searchable PDF enabled
     *  - DOCX enabled
     *  - split by page enabled
     *  - a split by page value that is not empty, "N" or null
     *  - split on blank enabled
     *  - remove blank pages enabled
     *  - a PDF compression level that is not empty, "0", "N" or null
     * </pre>
     *
     * @param connection The Database connection
     *
     * @return The list of scan action Ids found
     */
    private List<Integer> findDocProcEnabledScanActions(JdbcConnection connection) throws DatabaseException, SQLException {
        // Each OR branch pairs an attribute name with its accepted values. For example, a
        // compression level of "5" matches, but "0", "N", "" or null do not.
        List<Integer> saIds = new ArrayList<>();

        // Compile one query to find those scan_action_ids that satisfy this criteria
        String sql = "SELECT DISTINCT scan_action_id FROM tbl_scan_action_attribute WHERE " +
                     "(attrib_name=? AND attrib_value=?) OR " +
                     "(attrib_name=? AND attrib_value=?) OR " +
                     "(attrib_name=? AND attrib_value=?) OR " +
                     "(attrib_name=? AND NOT(attrib_value=? OR attrib_value=? OR attrib_value IS NULL)) OR " +
                     "(attrib_name=? AND attrib_value=?) OR " +
                     "(attrib_name=? AND attrib_value=?) OR " +
                     "(attrib_name=? AND NOT(attrib_value=? OR attrib_value=? OR attrib_value=? OR attrib_value IS NULL))";

        // The 17 parameters must follow the placeholder order in the query above; each NOT group
        // takes one name followed by its excluded values.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, NAME_FILE_TYPE_SEARCHABLE_PDF);
            statement.setString(2, VALUE_Y);
            statement.setString(3, NAME_FILE_TYPE_DOCX);
            statement.setString(4, VALUE_Y);
            statement.setString(5, NAME_SPLIT_BY_PAGE);
            statement.setString(6, VALUE_Y);
            statement.setString(7, NAME_SPLIT_BY_PAGE_VALUE);
            statement.setString(8, VALUE_EMPTY);
            statement.setString(9, VALUE_N);
            statement.setString(10, NAME_SPLIT_ON_BLANK);
            statement.setString(11, VALUE_Y);
            statement.setString(12, NAME_REMOVE_BLANK_PAGES);
            statement.setString(13, VALUE_Y);
            statement.setString(14, NAME_FILE_TYPE_PDF_COMPRESSION);
            statement.setString(15, VALUE_EMPTY);
            statement.setString(16, VALUE_ZERO);
            statement.setString(17, VALUE_N);

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // DISTINCT in the query means each id is added at most once, even when several
                    // attributes match.
                    saIds.add(resultSet.getInt(1));
                }
            }
        }

        return saIds;
    }

    /**
     * Counts the rows for this name and scan action; false is returned when the count is zero or
     * when no result row comes back.
     */
    private boolean scanActionAttributeExists(JdbcConnection connection, long saId, String attributeName) throws DatabaseException, SQLException {
        String sql = "SELECT COUNT(scan_action_id) FROM tbl_scan_action_attribute WHERE attrib_name=? AND scan_action_id=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, attributeName);
            statement.setLong(2, saId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    int count = resultSet.getInt(1);
                    return count > 0;
                }

                logger.error("Unable to run sql for {} on attr {} and scan action {}", sql, attributeName, saId);
            }
        }

        return false;
    }

    /**
     * Returns the value from the first matching row, or null when there is no row or the stored
     * value is null.
     */
    private String getScanActionAttributeValue(JdbcConnection connection, long saId, String attributeName) throws DatabaseException, SQLException {
        String sql = "SELECT attrib_value FROM tbl_scan_action_attribute WHERE attrib_name=? AND scan_action_id=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, attributeName);
            statement.setLong(2, saId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getString(1);
                }
            }
        }

        return null;
    }

    @SuppressWarnings("SameParameterValue")
    private UpdateStatement createUpdateStatement(Integer saId, String value) {
        UpdateStatement statement = new UpdateStatement(null, null, "tbl_scan_action_attribute");
        statement.addNewColumnValue("attrib_value", value);
        // The attribute name is written into the clause, while the scan action id is bound as a
        // parameter.
        statement.setWhereClause("attrib_name='" + NAME_FILE_TYPE_PDFA + "' AND scan_action_id=?").addWhereParameter(saId);
        return statement;
    }

    /**
     * New rows get the current time in milliseconds as modified_ticks and propagate set to "Y".
     */
    private InsertStatement createInsertStatement(Integer saId, String value) {
        long ticks = System.currentTimeMillis();

        InsertStatement statement = new InsertStatement(null, null, "tbl_scan_action_attribute");
        statement.addColumnValue("scan_action_id", saId);
        statement.addColumnValue("attrib_name", NAME_FILE_TYPE_PDFA);
        statement.addColumnValue("attrib_value", value);
        statement.addColumnValue("modified_ticks", ticks);
        statement.addColumnValue("propagate", VALUE_Y);

        return statement;
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() {}

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {}

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
