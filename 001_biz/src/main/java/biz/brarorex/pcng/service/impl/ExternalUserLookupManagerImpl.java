/*
 * Resolves a user from an external card number by asking the database source first and falling
 * back to the external program, and reports whether either source is enabled. Both sources are
 * injected through setters and must be set before any lookup.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ExternalUserLookupManager;

import com.google.common.util.concurrent.Futures;

import java.io.FileNotFoundException;
import java.nio.file.InvalidPathException;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("externalUserLookupManager")
public class ExternalUserLookupManagerImpl implements ExternalUserLookupManager
{
    private ExternalUserLookupDb db;
    private ExternalUserLookupProgram program;

    @Override
    public boolean isExternalUserLookupEnabled()
    {
        // Short-circuits, so the program's state is not checked once the database reports enabled.
        return db.isEnabled() || program.isEnabled();
    }

    @Override
    @Nullable
    public User lookupUserByExternalCardNumber(final String externalCardNumber)
    {
        // The program runs only when the database returns empty; getUnchecked blocks on its
        // future, and the method yields null when both find nothing.
        return db.lookupUserByExternalCardNumber(externalCardNumber)
                .or(() -> Futures.getUnchecked(program.lookupUserByExternalCardNumber(externalCardNumber)))
                .orElse(null);
    }

    @Override
    public void configureCustomProgram(final String program) throws InvalidPathException, FileNotFoundException
    {
        // The parameter shadows the field, so "this." is required.
        this.program.configure(program);
    }

    @Autowired
    public void setExternalUserLookupDb(final ExternalUserLookupDb db)
    {
        this.db = db;
    }

    @Autowired
    public void setExternalUserLookupProgram(final ExternalUserLookupProgram program)
    {
        this.program = program;
    }
}
