/*
 * An object input stream whose classes are loaded through an IResourceResolver rather than the
 * default class loader. The depth, byte and package limits are handled by SecureObjectInputStream,
 * and resolveClass runs that parent check before asking the resolver.
 */
package org.apache.tapestry.util.io;

import biz.brarorex.pcng.util.io.SecureObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

import org.apache.tapestry.IResourceResolver;

public final class SecureResolvingObjectInputStream extends SecureObjectInputStream {

    private final IResourceResolver resolver;

    /**
     * The limits and package patterns go unchanged to the parent, and the resolver is kept for
     * resolveClass.
     */
    public SecureResolvingObjectInputStream(IResourceResolver resolver,
            InputStream input, long maxDepth, long maxBytes,
            String... acceptedPackages) throws IOException {
        super(input, maxDepth, maxBytes, acceptedPackages);
        this.resolver = resolver;
    }

    @Override
    protected Class resolveClass(ObjectStreamClass cl) throws IOException,
            ClassNotFoundException {
        // The superclass call enforces the accepted-package check; the resolver loads the class.
        super.resolveClass(cl);
        // The parent's returned class is discarded, so the resolver alone decides which Class
        // instance the name maps to.
        return resolver.findClass(cl.getName());
    }
}
