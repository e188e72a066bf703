/*
 * Turns squeezed strings that start with prefix "O" back into Serializable objects. register binds
 * that prefix and the Serializable type to this adaptor on the DataSqueezer. unsqueeze drops the
 * prefix, decodes the rest with the inherited decode, gunzips the bytes and reads one object
 * through a SecureResolvingObjectInputStream. That stream gets the squeezer's resolver, the depth
 * and byte limits and the package list.
 */
package org.apache.tapestry.util.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;

import org.apache.tapestry.IResourceResolver;
import org.apache.tapestry.Tapestry;

public final class SecureSerializableAdaptor extends SerializableAdaptor {

    /**
     * These become maxDepth 10 and maxBytes 100 * 1024 = 102400 on every stream built by
     * objectStream.
     */
    private static final long SERIALIZATION_MAX_DEPTH = 10;
    private static final long SERIALIZATION_MAX_BYTES = 100 * 1024;

    private static final String PREFIX = "O";

    /**
     * Each entry is a package pattern ending in ".*" except the last, which names one class.
     */
    private final String[] acceptedPackages = new String[] {
        "biz.brarorex.*",
        "com.papercut.*",
        "java.lang.*",
        "java.util.*",
        "org.apache.commons.lang.enums.Enum"
    };

    public void register(DataSqueezer squeezer) {
        squeezer.register(PREFIX, Serializable.class, this);
    }

    /**
     * An empty string makes substring(1) throw StringIndexOutOfBoundsException before any
     * decoding.
     */
    public Object unsqueeze(DataSqueezer squeezer, String string) throws IOException {
        // Skip the one-character prefix before decoding.
        byte[] byteData = decode(string.substring(1));

        try {
            try (ObjectInputStream objectStream = objectStream(squeezer.getResolver(), byteData)) {
                return objectStream.readObject();
            }
        } catch (ClassNotFoundException ex) {
            // Callers see only IOException, because a missing class is rethrown with a formatted
            // message.
            throw new IOException(Tapestry.format("SerializableAdaptor.class-not-found", ex.getMessage()));
        }
    }

    private ObjectInputStream objectStream(IResourceResolver resolver, byte[] byteData) throws IOException {
        return new SecureResolvingObjectInputStream(resolver,
                new GZIPInputStream(new ByteArrayInputStream(byteData)),
                SERIALIZATION_MAX_DEPTH, SERIALIZATION_MAX_BYTES, acceptedPackages);
    }
}
