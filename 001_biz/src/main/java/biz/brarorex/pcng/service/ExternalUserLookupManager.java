/*
 * Declares user lookup by external card number, which may return null, and setup of a custom
 * program, which may throw path, missing-file or state exceptions.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.User;

import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;

import javax.annotation.Nullable;

public interface ExternalUserLookupManager {

    boolean isExternalUserLookupEnabled();

    @Nullable
    User lookupUserByExternalCardNumber(String cardNumber);

    void configureCustomProgram(String value) throws InvalidPathException, FileNotFoundException, IllegalStateException;
}
