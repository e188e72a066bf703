/*
 * Writes account records to one CSV file per export config, one row per account, through the
 * shared per-file DataExportCSVWriter. export picks which configs to run, exportAccountData
 * deletes the file for that config and date and then appends every account, and getCSVColumns maps
 * one Account to a row. A write failure marks the config as in error, which makes later export
 * calls skip it.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.domain.Account;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AccountDataExporter implements DataExporter<Account> {
    private static final Logger logger = LoggerFactory.getLogger(AccountDataExporter.class);

    private final Charset csvCharSet;
    /**
     * This is the header row and column order: the 22 names here line up one-to-one with the 22
     * values built in getCSVColumns, so any new column must go in both at the same position.
     */
    private final String[] ACCOUNT_FIELDS = {
            "ACCOUNT_ID",
            "ACCOUNT_TYPE",
            "ACCOUNT_NAME",
            "BALANCE",
            "RESTRICTED",
            "OVERDRAFT",
            "USE_GLOBAL_OVERDRAFT",
            "NOTES",
            "DELETED",
            "DELETED_DATE",
            "CREATED_DATE",
            "CREATED_BY",
            "MODIFIED_DATE",
            "MODIFIED_BY",
            "PARENT_ID",
            "ACCOUNT_NAME_LOWER",
            "SUB_NAME",
            "SUB_NAME_LOWER",
            "DISABLED",
            "DISABLED_UNTIL",
            "COMMENTS",
            "INVOICING"
    };

    @Override
    public String[] getDBFields() {
        return ACCOUNT_FIELDS;
    }

    @Override
    public List<Object> getCSVColumns(final Account account) {
        // Dates become formatted strings or null, and PARENT_ID is null for an account without a
        // parent instead of failing on the missing parent.
        return Arrays.asList(
            account.getId(),
            account.getAccountType(),
            account.getParentName(),
            account.getBalance(),
            account.isRestricted(),
            account.getOverdraft(),
            account.isUseGlobalOverdraft(),
            account.getNotes(),
            account.isDeleted(),
            CSVDateFormatter.getFormattedDate(account.getDeletedDate()),
            CSVDateFormatter.getFormattedDate(account.getCreatedDate()),
            account.getCreatedBy(),
            CSVDateFormatter.getFormattedDate(account.getModifiedDate()),
            account.getModifiedBy(),
            account.getParent() == null ? null : Long.valueOf(account.getParent().getId()),
            account.getParentName().toLowerCase(),
            account.getSubName(),
            account.getSubNameLower(),
            account.isDisabled(),
            CSVDateFormatter.getFormattedDate(account.getDisabledUntil()),
            account.getComments().getName(),
            account.getInvoicing().getName()
        );
    }

    @Autowired
    AccountDataExporter(final Charset csvCharset) {
        this.csvCharSet = csvCharset;
    }

    /**
     * Synchronized, so two export calls on this exporter cannot interleave their delete-then-write
     * steps on the same file. In historical mode, a config whose account history is already
     * finished is skipped; in normal mode, every config not in error runs.
     */
    @Override
    public synchronized void export(final List<Account> list, final List<DataExportConfig> dataConfigs,
                                    final boolean historicalExport, final @Nonnull LocalDate localDate) {
        dataConfigs.stream()
            .filter(dataExportConfig -> !dataExportConfig.isInError())
            .forEach(dataExportConfig -> {
                logger.debug("Data Export: Running Accounts export for {}", dataExportConfig.getName());
                if (historicalExport) {
                    if (!dataExportConfig.isHistoricalExportFinished(DataExportEventHandler.Type.ACCOUNTS)) {
                        exportAccountData(
                                dataExportConfig,
                                list,
                                localDate
                        );
                    }
                } else {
                    exportAccountData(
                        dataExportConfig,
                        list,
                        localDate
                    );
                }
            });
    }

    private void exportAccountData(
            final DataExportConfig dataIntegrationConfig,
            final List<Account> accounts,
            final @Nonnull LocalDate localDate) {
        final String prefix = "accounts-";
        // Deleting first makes each run rewrite the file, and the cached writer then finds an
        // empty file and writes the header again. With no accounts nothing is written, so no file
        // is left.
        FileUtils.deleteQuietly(
                dataIntegrationConfig.getFilePath(prefix, localDate).toFile());
        for (Account account : accounts) {
            // Looked up for each row but returns the same writer for the same path; the header and
            // charset only matter when the writer is first created.
            final DataExportCSVWriter writer = DataExportCSVWriter.getOrCreate(
                dataIntegrationConfig.getFilePath(prefix, localDate).toString(),
                csvCharSet,
                    ACCOUNT_FIELDS
            );
            // On the first failed write the config is flagged and the remaining accounts are
            // skipped; export then filters out flagged configs.
            if (!writer.addRowAndTryWrite(getCSVColumns(account))) {
                dataIntegrationConfig.setInError(true);
                return;
            }
        }
    }
}
