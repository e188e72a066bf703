/*
 * Keeps one process-wide list of client accounts, filled either from a configured local accounts
 * file or from the server, and reloads it only when its source has changed. getUserAccounts checks
 * the file first and asks the server only when the file is not the current source, so a readable
 * file always takes precedence. The cached list, its source, its change stamp and the user it was
 * fetched for are shared fields, changed only from synchronized methods of the single instance
 * that initialise creates. File problems are reported through a dialog queued on the Swing event
 * thread.
 */
package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.common.ClientAccountFile;
import biz.brarorex.pcng.common.ClientPrintJob;
import biz.brarorex.pcng.util.swing.DialogUtils;

import java.awt.Component;
import java.io.File;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages a cache of Client Accounts. Accounts can either be cached from the
 * Client Accounts File or from the accounts loaded from the server.
 *
 */

public final class ClientAccountCache {

    static private final Log logger =
            LogFactory.getLog(ClientAccountCache.class);
    /**
     * Single instance, set once by initialise and read through getInstance, both synchronized on
     * the class.
     */
    private static ClientAccountCache _instance = null;

    /**
     * Records where _accounts came from; null means nothing is cached.
     */
    private enum CacheSource {
        Server,
        File
    };

    private final ServerConnection _connection;
    private final UserClientConfig _config;

    private List<ClientAccount> _accounts;
    /**
     * Change stamp of the cached list: the file time plus FILE_TIME_PRECISION for File, the
     * server's last-modified value for Server, and 0 when the cache is empty or server caching is
     * off.
     */
    private long _cacheLastModifiedTime = 0L; // epoch time (ms)
    private CacheSource _source;
    /**
     * Trimmed username the server list was fetched for, empty for shared accounts; null while the
     * file is the source or nothing is cached.
     */
    private String _serverAssociatedUser = null;
    /**
     * When true, the server is queried on every request and nothing fetched from it is reused.
     */
    private boolean _dontCacheAccountsFromServer;

    // Added to the file's modified timestamp to allow for the limited
    // precision of file system timestamps when detecting changes.
    private static final long FILE_TIME_PRECISION = 3000;

    private static final String SYS_PROP_NO_ACCOUNT_CACHE =
            "user-client-no-account-cache";

    private ClientAccountCache(ServerConnection conn, UserClientConfig config) {
        _connection = conn;
        _config = config;
        // Server caching is disabled if the system property has any non-blank value or if the
        // config flag is on.
        _dontCacheAccountsFromServer =
                StringUtils.isNotBlank(System.getProperty(
                        SYS_PROP_NO_ACCOUNT_CACHE));
        _dontCacheAccountsFromServer = _dontCacheAccountsFromServer
                || config.isDisableAccountCache();
    }

    /**
     * Returns the cached list itself rather than a copy, so any change a caller makes to it alters
     * the cache.
     */
    public synchronized List<ClientAccount> getUserAccounts(
            ClientPrintJob job, String username,
            Component parentDialog) {

        logger.debug("Load account list for user: " + username + " for job: "
                + job);
        loadAccountsFromSiteAccountFileIfRequired(parentDialog);
        // A successful file load sets the source to File, which skips the server; after a file
        // failure the server list is used instead.
        if (_source != CacheSource.File) {
            loadAccountsFromServerIfRequired(job, username);
        }

        // The debug listing is written only for lists of fewer than 1000 accounts.
        if (logger.isDebugEnabled() && _accounts.size() < 1000) {
            logger
                    .debug("Available accounts: " + (_accounts.size() > 1000
                            ? _accounts.size()
                            : _accounts));
        }

        return _accounts;
    }

    private void loadAccountsFromSiteAccountFileIfRequired(
            Component parentDialog) {

        // First check if loading from a file is set up
        String clientAccountsFileName = _config.getClientAccountsFile();

        // With no file configured, whatever is cached is left untouched.
        if (StringUtils.isBlank(clientAccountsFileName)) {
            return;
        }

        // Cache is set to load from file
        File accountsFile = new File(clientAccountsFileName);
        clientAccountsFileName = accountsFile.getAbsolutePath();

        // Check the file exists
        if (!accountsFile.exists()) {
            logger.debug(
                    "Accounts file does not exist: " + clientAccountsFileName);
            displayLoadFileError("Account file does not exist. File: "
                    + clientAccountsFileName, parentDialog);
            // A server-sourced cache is kept when the file is missing; only a file-based cache is
            // dropped, so the server load that follows refills it.
            if (_source == CacheSource.File) {
                invalidateCache();
            }
            return;
        }

        // Check that the file has been modified since last read
        long fileLastModified = accountsFile.lastModified();
        // File.lastModified returns 0 when the time cannot be read, so a change to the file could
        // not be detected.
        if (fileLastModified == 0) {
            logger.debug("Cannot determine account last modified time: "
                    + clientAccountsFileName);
            displayLoadFileError(
                    "Cannot determine whether the file has been recently "
                            + "modified.", parentDialog);

            // Its no longer loaded from a file, need to invalidate
            if (_source == CacheSource.File) {
                invalidateCache();
            }
            return;
        }
        // Example: a file stamped 10,000 ms is stored as 13,000; the next call computes 13,000
        // again, which is not greater, so no reload happens until the file time moves forward.
        fileLastModified += FILE_TIME_PRECISION;

        // The stored time is only a file time when the source is File, so any other cached
        // source is always replaced by the file.
        if (_accounts == null || _source != CacheSource.File
                || fileLastModified > _cacheLastModifiedTime) {
            logger.debug(
                    "Accounts need to be reloaded from file: "
                            + clientAccountsFileName);
            try {
                _accounts = ClientAccountFile
                        .readClientAccountFile(clientAccountsFileName, 3, _config.isLoadDisabledAccounts());
                _cacheLastModifiedTime = fileLastModified;
                _source = CacheSource.File;
                _serverAssociatedUser = null;
            } catch (Exception e) {
                // After a read failure a previous server list survives, while a previous file list
                // is dropped so the caller falls back to the server.
                displayLoadFileError(e.getMessage(), parentDialog);
                // It's not loaded from a file any more, need to invalidate
                if (_source == CacheSource.File) {
                    invalidateCache();
                }
                logger.error("Problem occurred loading accounts from file: "
                        + clientAccountsFileName + ". " + e.getMessage(), e);
            }
        }
    }

    /**
     * Uses invokeLater, so the caller returns at once without waiting for the dialog and Swing is
     * touched only on its event thread.
     */
    private void displayLoadFileError(String detailedError,
            Component parentComponent) {
        final String title = Messages
                .getString(ClientAccountCache.class, "SelectAccount.error");

        final String msg;
        if (StringUtils.isBlank(detailedError)) {
            msg = Messages
                    .getString(ClientAccountCache.class, "cannot-load-accounts-file");
        } else {
            msg = Messages
                    .getString(ClientAccountCache.class, "cannot-load-accounts-file")
                    + "\n\n"
                    + detailedError;
        }

        final Component parent = parentComponent;

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                DialogUtils.showInformationMessageDialog(parent, title, msg);
            }
        });
    }

    /**
     * Resets every cache field so the next request reloads from scratch, with the same effect as
     * clear.
     */
    private void invalidateCache() {
        _accounts = null;
        _source = null;
        _cacheLastModifiedTime = 0;
        _serverAssociatedUser = null;
    }

    private void loadAccountsFromServerIfRequired(ClientPrintJob job,
            String username) {
        logger.debug("Load accounts from server (if required). User: "
                + username + ", Cached user: " + _serverAssociatedUser
                + ", cached mod time: " + new Date(_cacheLastModifiedTime)
                + ", cached source: " + _source);
        // Trimming makes " bob " and "bob" the same cached user; a blank name becomes empty and
        // selects the shared accounts.
        username = StringUtils.trimToEmpty(username);

        // No-cache mode fetches on every call, whatever the stamps are.
        if (_dontCacheAccountsFromServer) {
            if (StringUtils.isBlank(username)) {
                _accounts = _connection.getAllSharedAccounts(_config.isLoadDisabledAccounts());
            } else {
                _accounts = _connection.getUserAccounts(job, username, _config.isLoadDisabledAccounts());
            }
            _cacheLastModifiedTime = 0;
            _serverAssociatedUser = username;
            _source = CacheSource.Server;
        } else {
            // Long.parseLong throws NumberFormatException if the server returns a non-numeric
            // stamp, and that exception reaches the caller.
            long accountsLastModified =
                    Long.parseLong(_connection.getUserAccountsLastModifiedTime(job));

            // && binds tighter than ||, so the user check applies only to a server-sourced cache.
            // Example: a list cached for "bob" at stamp 500 is fetched again for "alice" even
            // though the stamp is still 500.
            if (_accounts == null
                    || accountsLastModified > _cacheLastModifiedTime
                    || _source == CacheSource.Server
                    && !StringUtils.equals(_serverAssociatedUser, username)) {
                logger.debug("Accounts need to be reloaded from server");
                if (StringUtils.isBlank(username)) {
                    _accounts = _connection.getAllSharedAccounts(_config.isLoadDisabledAccounts());
                } else {
                    _accounts = _connection.getUserAccounts(job, username, _config.isLoadDisabledAccounts());
                }
                _cacheLastModifiedTime = accountsLastModified;
                _serverAssociatedUser = username;
                _source = CacheSource.Server;
            } else {
                logger.debug("Using accounts cached at: "
                        + new Date(_cacheLastModifiedTime) + ", for user: "
                        + _serverAssociatedUser);
            }
        }
    }

    /**
     * Must run exactly once before getInstance; a second call throws IllegalStateException.
     */
    synchronized static public ClientAccountCache initialise(
            ServerConnection conn, UserClientConfig config) {
        if (_instance != null) {
            throw new IllegalStateException(
                    "Client account cache already initialized.");
        }
        _instance = new ClientAccountCache(conn, config);
        return _instance;
    }

    synchronized static public ClientAccountCache getInstance() {
        if (_instance == null) {
            throw new IllegalStateException(
                    "Client account cache is not initialized.");
        }
        return _instance;
    }

    /**
     * Empties the cache so the next getUserAccounts reloads from the file or from the server.
     */
    synchronized public void clear() {
        logger.debug("Clear account cache");
        _accounts = null;
        _cacheLastModifiedTime = 0;
        _source = null;
        _serverAssociatedUser = null;
    }
}
