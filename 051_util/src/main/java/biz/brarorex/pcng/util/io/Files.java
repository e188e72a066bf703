package biz.brarorex.pcng.util.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.jetbrains.annotations.NotNull;

public final class Files {
    /**
     * The caller must close the returned reader, which also closes the file.
     */
    @NotNull
    public static InputStreamReader discardBomReader(@NotNull File file) throws IOException {
        // Drops a leading UTF-8 BOM so it never reaches the text; any other BOM is decoded as
        // UTF-8.
        return new InputStreamReader(BOMInputStream.builder().setFile(file)
                .setInclude(false).setByteOrderMarks(ByteOrderMark.UTF_8).get(), StandardCharsets.UTF_8);
    }
}
