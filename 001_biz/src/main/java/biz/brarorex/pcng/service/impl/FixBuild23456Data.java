/*
 * Finds and corrects duplicated account transactions. A direct JDBC query groups PRINT, NET and
 * WEB_CASHIER transactions past a cutoff date by account, type and usage log, and returns only the
 * groups with more than one row. For each group, the row with the highest id is detached from its
 * usage log and tagged in its own transaction. Its amount is added to a running total for the
 * current account and type, and the negated total is applied as one balance adjustment when that
 * pair changes. Rows collected for the unlinked transactions and the adjustments become a CSV
 * report in the data directory, written only when at least one adjustment was made.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTransactionLog;
import biz.brarorex.pcng.domain.AccountTransactionType;
import biz.brarorex.pcng.domain.ApplicationLogLevelEnum;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.WebCashierOrder;
import biz.brarorex.pcng.persistence.AccountTransactionLogDAO;
import biz.brarorex.pcng.reports.CSVFieldWriter;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ServiceLocks;
import com.papercut.server.lang.service.TransactionHelper;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.sun.istack.NotNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is to fix some duplicated transaction logs introduced in build 23456.
 * 
 */
public class FixBuild23456Data
{
    private static final Log logger = LogFactory.getLog(FixBuild23456Data.class);
    
    private final AccountManager _accountManager;
    private final AccountTransactionLogDAO _accountTransactionLogDAO;
    private final TransactionHelper _transactionHelper;
    private final ApplicationLogManager _applicationManager;
    
    /**
     * Rows for the unlinked duplicate transactions, filled by appendDuplicateTxn. This list and
     * the next are only ever appended to, so a second fixData call on the same instance reports
     * the earlier rows again.
     */
    private final List<String[]> _duplicateTxns = Lists.newArrayList();
    private final List<String[]> _adjustments = Lists.newArrayList(); 
    
    /**
     * Zero means the separator is not yet chosen. writeCSVRow picks it on its first call and
     * reuses it for every later row.
     */
    private char _fieldSeparator = 0;
    
    
    public FixBuild23456Data(
        AccountManager accountManager,
        AccountTransactionLogDAO accountTransactionLogDAO,
        TransactionHelper transactionHelper,
        ApplicationLogManager applicationLogManager)
    {
        _accountManager = accountManager;
        _accountTransactionLogDAO = accountTransactionLogDAO;
        _transactionHelper = transactionHelper;
        _applicationManager = applicationLogManager;
    }
    
    /**
     * Finds duplicated transactions, unlinks them from their usage logs and
     * corrects the affected account balances.
     */
    public void fixData()
    {
        logger.debug("Running check for duplicate transactions (build 23456 issue)");
        
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        int duplicateCount = 0;
        
        try
        {
            ServerConfig config = ServerConfig.getInstance();
            conn = DriverManager.getConnection(
                config.getDatabaseURL(),
                config.getDatabaseUsername(), 
                config.getDatabasePassword());
            
            stmt = conn.prepareStatement(
               "select account_id, transaction_type, usage_log_id, " +
               "usage_log_type, min(account_transaction_id), max(account_transaction_id) " + 
               "from tbl_account_transaction " +
               "where transaction_type in ('PRINT', 'NET', 'WEB_CASHIER') " +
               "and usage_log_id is not null and transaction_date > ? " +
               "group by account_id, transaction_type, usage_log_id, usage_log_type " +
               "having count(*) > 1 order by account_id, transaction_type");
            
            // Only transactions after this date are checked.
            Calendar c = Calendar.getInstance();
            c.set(2013, 7, 17, 0, 0, 0);
            
            stmt.setTimestamp(1, new Timestamp(c.getTimeInMillis()));
            
            rs = stmt.executeQuery();
        
            // Sentinel start values so the first row always counts as a change of pair. The
            // adjustment call that this triggers has a null type and does nothing.
            long lastAccountId = -1;
            AccountTransactionType lastTxnType = null;
            // Running total of the duplicate amounts for the current account and type pair, summed
            // over all of its usage-log groups.
            double overChargedAmount = 0.0;
            
            while (rs.next())
            {
                //
                //        account_id  transaction_type  usage_log_id  usage_log_type  min(account_transaction_id)  max(account_transaction_id)
                //------  ----------  ----------------  -------------  --------------  ---------------------------  ---------------------------
                //  1           1    WEB_CASHIER            35          PRINT           140                     141
                //  2           1    WEB_CASHIER            34          PRINT           139                     143
                //  3           1    WEB_CASHIER            34          PRINT           145                     146
                //
                
                long accountId = rs.getLong(1);
                String txnTypeStr = rs.getString(2);
                long usageLogId = rs.getLong(3);
                String usageLogType = rs.getString(4);
                
                long txnId = rs.getLong(5);
                long txnDupeId = rs.getLong(6);
                
                AccountTransactionType txnType = AccountTransactionType.getEnum(txnTypeStr);
                
                // This works only because the query orders by account_id and transaction_type, so
                // all groups for one pair arrive together. For example, two groups for account 1,
                // WEB_CASHIER whose duplicates are -0.50 and -0.25 add up to -0.75, and the next
                // pair's first row triggers an adjustment of +0.75.
                if (accountId != lastAccountId || lastTxnType != txnType)
                {
                    // Apply any earlier correction for the previous account/details.
                    adjustAccountIfRequired(lastAccountId, lastTxnType, -overChargedAmount);
                    overChargedAmount = 0.0;
                    
                    lastAccountId = accountId;
                    lastTxnType = txnType;
                }
                
                logger.debug("Found duplicated transaction log: AccountId: " + accountId + ", UsageLogId: " + usageLogId + 
                        ", Type: " + usageLogType + ", txnId: " + txnId + ", dupeId: " + txnDupeId);
                
                // Only the max(account_transaction_id) of each group is unlinked, one per group.
                // Each unlink commits in its own transaction before the account's adjustment is
                // applied.
                overChargedAmount += unlinkDuplicateTxn(txnDupeId);
                duplicateCount++;
            }
            
            // Do any residual correction required.
            adjustAccountIfRequired(lastAccountId, lastTxnType, -overChargedAmount);
        }
        catch (Throwable e)
        {
            // Any failure in the query or the corrections ends the scan and is logged, not
            // rethrown. The report step below still runs on whatever was collected.
            logger.error("Did not run data fixes for build 23456: " + e.getMessage(), e);
        }
        finally
        {
            DbUtils.closeQuietly(rs);
            DbUtils.closeQuietly(stmt);
            DbUtils.closeQuietly(conn);
        }
        
        // Keyed on adjustments, not on duplicates found. If a pair's duplicate amounts sum to
        // zero, no adjustment is made, and a run with only such pairs writes no report or message.
        if (_adjustments.size() > 0)
        {
            // The current date-time in the file name gives each run its own report file.
            File f = new File(ServerConfig.getInstance().getDataPath(),
                "duplicate-txn-report-" + Formatter.formatISO8601BasicDateTime(new Date()) + ".csv");
            
            writeTxnReport(f);
            
            String msg = 
                new StringBuilder()
                    .append("Found and corrected ")
                    .append(duplicateCount)
                    .append(" duplicate transactions. Find the detailed ")
                    .append("report of corrections in file: ")
                    .append(f)
                    .toString();
            
            logger.info(msg);
            _applicationManager.logRaw("", ApplicationLogLevelEnum.INFORMATION, msg);
        }
        
        logger.debug("Completed duplicate transaction check.");
    }
    
    /**
     * Returns the amount of the detached transaction so the caller can total the overcharge. It
     * returns 0.0 when the id no longer exists or the helper yields null.
     */
    private double unlinkDuplicateTxn(final long txnId)
    {
        Double d = _transactionHelper.runInNewTransaction(new TransactionHelper.InTxnRunnable<Double>()
            {
                @NotNull @Override public Double run()
                {
                    // Remove any link to the duplicate transaction.
                    AccountTransactionLog txnDupe = _accountTransactionLogDAO.getAccountTransactionById(txnId);
                    if (txnDupe != null)
                    {
                        appendDuplicateTxn(txnDupe);
                        
                        UsageLog log = txnDupe.getUsageLog();
                        if (log instanceof WebCashierOrder)
                        {
                            // Load the web cashier order details while the transaction is open.
                            WebCashierOrder wco = (WebCashierOrder) log;
                            wco.getDetails();
                        }
                        
                        // A missing or blank comment becomes just "[duplicate transaction]". For
                        // example, "Job 12" becomes "Job 12 [duplicate transaction]".
                        String comment = (StringUtils.trimToEmpty(txnDupe.getComment()) + " [duplicate transaction]").trim();
                        
                        txnDupe.setComment(comment);
                        // Once this is saved, usage_log_id is null, so the query's "usage_log_id
                        // is not null" filter no longer counts this row in a later run.
                        txnDupe.setUsageLog(null);
                        
                        return txnDupe.getAmount();
                    }
                    
                    return 0.0;
                }
            });
            
        return d == null ? 0.0 : d.doubleValue();
    }
    
    /**
     * Applies one balance correction under the account's modify lock. It does nothing when the
     * amount is 0.0 or the type is null, which covers the sentinel call made for the first row.
     */
    private void adjustAccountIfRequired(
        final long accountId, 
        final AccountTransactionType txnType, 
        final double amount)
    {
        if (amount != 0.0 && txnType != null)
        {
            logger.debug("Adjusting account: " + accountId + ", type: " + txnType.getName() + ", amount: " + amount);
            
            // The lock key must be known before the lock is taken, so it is read in a separate
            // short transaction.
            Object acctLock = _transactionHelper.runInNewTransaction(new TransactionHelper.InTxnRunnable<Object>()
                {
                    @Nullable @Override public Object run()
                    {
                        // The lock key is the account id for shared accounts, otherwise the owner's username.
                        Account acct = _accountManager.getAccountById(accountId);
                        if (acct == null)
                        {
                            return null;
                        }
                        
                        if (acct.isSharedAccount())
                        {
                            return acct.getId();
                        }
                        
                        return acct.getUserAccountOwner().getUserName();
                    }
                });
            
            if (acctLock == null)
            {
                // The account has vanished, so no lock key exists and nothing is adjusted or
                // recorded.
                return;
            }
            
            ServiceLocks.runWithLock(ServiceLocks.LockType.ModifyAccount, acctLock, new Runnable()
                {
                    @Override public void run()
                    {
                        // The account is loaded again inside the lock and a fresh transaction, so
                        // the balance is changed on current data rather than on the object read
                        // while finding the key.
                        _transactionHelper.runInNewTransaction(new Runnable()
                        {
                            @Override public void run()
                            {
                                Account acct = _accountManager.getAccountById(accountId);
                                if (acct != null)
                                {
                                    _accountManager.adjustBalance(
                                        acct, 
                                        amount, 
                                        txnType, 
                                        "[corrections for duplicate transactions]");
                                    
                                    // The report row is added only when the adjustment was
                                    // actually made on a found account.
                                    appendAdjustmentRecord(acct, txnType, amount);
                                }
                            }
                        });
                    }
                });
            
            logger.debug("Adjust complete");
        }
    }
    
    /**
     * Records a detached transaction using its own date, account, type and amount.
     */
    protected void appendDuplicateTxn(AccountTransactionLog logEntry)
    {
        _duplicateTxns.add(
            createCSVRecord(
                logEntry.getTransactionDate(),
                logEntry.getAccount(),
                logEntry.getTransactionType(),
                logEntry.getAmount()));
    }

    /**
     * Records a correction, stamped with the current time because the adjustment is being made
     * now.
     */
    protected void appendAdjustmentRecord(
        Account account, 
        AccountTransactionType txnType, 
        double amount)
    {
        _adjustments.add(
            createCSVRecord(
                new Date(), 
                account, 
                txnType,
                amount));
    }
    
    /**
     * Writes UTF-8 text with a title and then the two sections in order: duplicates, then
     * corrections. Write errors are logged and not thrown, so fixData still logs its summary
     * message.
     */
    private void writeTxnReport(File f)
    {
        FileOutputStream fos = null;
        Writer w = null;
        
        try
        {
            fos = new FileOutputStream(f);
            w = new OutputStreamWriter(fos, Charsets.UTF_8);
            
            w.write("## Report of corrected duplicate transactions");
            w.write(SystemUtils.LINE_SEPARATOR);
            w.write("## ==========================================");
            w.write(SystemUtils.LINE_SEPARATOR);
            w.write(SystemUtils.LINE_SEPARATOR);
            
            writeCSVTxns("## Duplicated Transactions", w, _duplicateTxns);
            
            w.write(SystemUtils.LINE_SEPARATOR);
            w.write(SystemUtils.LINE_SEPARATOR);
            
            writeCSVTxns("## Corrections Applied", w, _adjustments);
        }
        catch (Throwable t)
        {
            logger.error("Error writing CSV file: " + f, t);
        }
        finally
        {
            // Closing the writer first flushes its buffered text into the stream. The stream is
            // closed as well in case creating the writer failed.
            IOUtils.closeQuietly(w);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Writes a section title, a column header row and the collected rows. The "##" prefix on the
     * first header field matches the other "##" title lines.
     */
    private void writeCSVTxns(String header, Writer w, List<String[]> rows) throws IOException
    {
        w.write(header);
        w.write(SystemUtils.LINE_SEPARATOR);
        
        writeCSVRow(w, new String[] { 
            "## Date/Time", 
            "User/Account", 
            "Account Type",
            "Transaction Type", 
            "Amount" });
        
        for (String[] row : rows)
        {
            writeCSVRow(w, row);
        }
    }
    
    private void writeCSVRow(Writer w, String[] row) throws IOException
    {
        // Amounts are formatted in the default locale, so the field separator must not be that
        // locale's decimal separator. A locale that uses ',' for decimals gets ';', and any other
        // locale gets ','.
        if (_fieldSeparator == 0)
        {
            char decimalSeperator = 
                new DecimalFormatSymbols(
                    Locale.getDefault()).getDecimalSeparator();
            
            _fieldSeparator = decimalSeperator == ',' ? ';' : ',';
        }
        
        int i = 0;
        
        for (String f : row)
        {
            if (i > 0)
            {
                w.write(_fieldSeparator);
            }
            
            // Each field goes through CSVFieldWriter.escapeField before writing, and separators go
            // only between fields, never after the last one.
            w.write(
                CSVFieldWriter.escapeField(f));
            
            i++;
        }
        
        w.write(SystemUtils.LINE_SEPARATOR);
    }
    
    /**
     * Builds one report row with five columns in the same order as the header in writeCSVTxns.
     * Shared accounts are named by display name and user accounts by the owner's username.
     */
    protected String[] createCSVRecord(Date date, Account account, AccountTransactionType txnType, double amount)
    {
        String accountName = 
            account.isSharedAccount() 
                ? account.getDisplayName() 
                : account.getUserAccountOwner().getUserName();
        
        String accountType = account.getAccountType().getLocalizedName(Locale.getDefault());
        
        // This replaces the localized name set above. Shared accounts show "SHARED", and user
        // accounts show "USER" followed by the account manager's name for that account type in
        // brackets, when that name is not blank.
        if (account.getAccountType().isSharedAccount())
        {
            accountType = "SHARED";
        }
        else
        {
            String mpaName = _accountManager.getUserAccountName(account.getAccountType());
            accountType = "USER" + (StringUtils.isBlank(mpaName) ?  "" : " (" + mpaName + ")");
        }
        
        // The amount is formatted with four decimal places in the default locale, which is why
        // writeCSVRow chooses its separator by that locale.
        return new String[] {
            Formatter.formatISODateAndTime(date),
            accountName,
            accountType,
            txnType.getLocalizedName(Locale.getDefault()),
            Formatter.formatNumber(amount, 4, Locale.getDefault())
        };
    }
}
