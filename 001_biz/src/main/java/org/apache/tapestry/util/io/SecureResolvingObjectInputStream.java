package org.apache.tapestry.util.io;

import biz.brarorex.pcng.util.io.SecureObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

import org.apache.tapestry.IResourceResolver;

/**
 * A {@link java.io.ObjectInputStream} that uses class resolution
 * defined by {@link IResourceResolver}.
 */
public final class SecureResolvingObjectInputStream extends SecureObjectInputStream
{

    private final IResourceResolver resolver;

    /**
     * The depth, byte and package limits are enforced by the superclass. This class only changes
     * where classes are loaded from.
     */
    public SecureResolvingObjectInputStream(
            IResourceResolver resolver,
            InputStream in,
            long maxDepth,
            long maxBytesRead,
            String... approvedPackages) throws IOException
    {
        super(in, maxDepth, maxBytesRead, approvedPackages);

        this.resolver = resolver;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass cl) throws IOException, ClassNotFoundException
    {
        // The superclass call performs the security checks; its result is replaced by the resolver's class.
        super.resolveClass(cl);
        // Classes are loaded through the resolver, so they come from the application's class
        // lookup rather than from the superclass's result.
        return resolver.findClass(cl.getName());
    }

}
