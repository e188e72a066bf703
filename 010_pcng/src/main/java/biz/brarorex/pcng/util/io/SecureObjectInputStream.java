/*
 * Reads serialized objects, allowing only classes that match the given package patterns and
 * rejecting any object once nesting depth or bytes read go past the given limits.
 */
package biz.brarorex.pcng.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;

import javax.annotation.Tainted;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureObjectInputStream extends ValidatingObjectInputStream {

    private static final Logger logger = LoggerFactory.getLogger(SecureObjectInputStream.class);

    public SecureObjectInputStream(
            @Tainted InputStream input,
            long depth,
            long maxBytes,
            String... acceptedPackages) throws IOException {
        super(input);

        // The validating stream checks class names against these patterns on its own, so the
        // filter below deals only with size limits.
        accept(acceptedPackages);

        setObjectInputFilter(filter -> {
            // A negative depth or maxBytes turns that limit off; with depth 5, an object nested
            // six levels deep is rejected and logged.
            if ((depth >= 0 && filter.depth() > depth) ||
                    (maxBytes >= 0 && filter.streamBytes() > maxBytes)) {

                logger.error("Deny deserialization: depth={}, bytes={}, class={}",
                        filter.depth(), filter.streamBytes(), filter.serialClass());

                return ObjectInputFilter.Status.REJECTED;

            } else {
                // UNDECIDED approves nothing; it leaves the class decision to the package
                // patterns.
                return ObjectInputFilter.Status.UNDECIDED;
            }
        });
    }

}
