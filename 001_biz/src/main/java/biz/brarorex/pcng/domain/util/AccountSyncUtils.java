package biz.brarorex.pcng.domain.util;

import biz.brarorex.pcng.domain.AccountSyncSourceEnum;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path handling for shared account synchronisation.
 */
public final class AccountSyncUtils {

    private static final Logger logger = LoggerFactory.getLogger(AccountSyncUtils.class);

    private AccountSyncUtils() {
    }

    /**
     * Resolves the directory that a shared account sync reads from, in the canonical form that the
     * allowed directory list is compared against: for a text file source, the directory holding
     * the file; for a directory source, the directory itself. ".." segments and links are resolved.
     *
     * @param syncSource the kind of sync source
     * @param importPath the file or directory as configured
     * @return the canonical directory path, or null when the path is blank, does not name an
     *         existing file (text file source) or directory (directory source), or cannot be
     *         resolved
     */
    @Nullable
    public static String getAccountSyncAbsolutePath(final AccountSyncSourceEnum syncSource,
            @Nullable final String importPath) {
        if (StringUtils.isBlank(importPath)) {
            return null;
        }

        final File path = new File(importPath.trim());
        final File dir;
        if (syncSource == AccountSyncSourceEnum.TEXT_FILE) {
            if (!path.isFile()) {
                return null;
            }
            dir = path.getAbsoluteFile().getParentFile();
        } else if (syncSource == AccountSyncSourceEnum.DIRECTORY) {
            if (!path.isDirectory()) {
                return null;
            }
            dir = path;
        } else {
            return null;
        }

        if (dir == null) {
            return null;
        }
        try {
            return dir.getCanonicalPath();
        } catch (IOException e) {
            logger.debug("Unable to resolve account sync path {}: {}", importPath, e.getMessage());
            return null;
        }
    }
}
