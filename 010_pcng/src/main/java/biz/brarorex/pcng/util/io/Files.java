/*
 * Opens a file as a UTF-8 reader that skips a leading UTF-8 byte order mark if one is present.
 */
package biz.brarorex.pcng.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;

public final class Files {

    @NotNull
    public static final InputStreamReader discardBomReader(@NotNull File file) throws FileNotFoundException {
        // Passing false makes BOMInputStream drop the mark rather than pass it on to the reader,
        // and only the UTF-8 mark is looked for.
        return new InputStreamReader(new BOMInputStream(new FileInputStream(file), false,
                new ByteOrderMark[]{ByteOrderMark.UTF_8}), StandardCharsets.UTF_8);
    }

}
