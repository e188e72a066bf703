package com.papercut.server.tapestry;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The web session's visit object, as the pages shared with the device screens see it: the error,
 * warning and status messages waiting to be shown.
 */
public interface Visit {

    List<String> getErrorMessages();

    void addErrorMessage(@Nullable String errorMessage);

    void clearErrorMessages();

    List<String> getWarningMessages();

    void addWarningMessage(String warningMessage);

    void clearWarningMessages();

    List<String> getStatusMessages();

    void addStatusMessage(String statusMessage);

    void clearStatusMessages();
}
