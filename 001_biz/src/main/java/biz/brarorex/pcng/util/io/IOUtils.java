package biz.brarorex.pcng.util.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nullable;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for streams and files.
 */
public final class IOUtils {

    private static final Logger logger = LoggerFactory.getLogger(IOUtils.class);

    private IOUtils() {
    }

    /**
     * Closes the given resource, ignoring a null resource and logging (not throwing) any error.
     */
    public static void closeQuietly(@Nullable AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            logger.debug("Error closing {}: {}", closeable, e.getMessage());
        }
    }

    /**
     * Copies the input to the output until the input is exhausted. The input is left open.
     *
     * @param closeWhenExhausted true to close the output once everything is copied
     */
    public static void copy(InputStream in, OutputStream out, boolean closeWhenExhausted) throws IOException {
        try {
            in.transferTo(out);
            out.flush();
        } finally {
            if (closeWhenExhausted) {
                closeQuietly(out);
            }
        }
    }

    /**
     * Copies the reader to the writer until the reader is exhausted. The reader is left open.
     *
     * @param closeWhenExhausted true to close the writer once everything is copied
     */
    public static void copy(Reader in, Writer out, boolean closeWhenExhausted) throws IOException {
        try {
            in.transferTo(out);
            out.flush();
        } finally {
            if (closeWhenExhausted) {
                closeQuietly(out);
            }
        }
    }

    /**
     * Passes each line read from the reader to the handler until the reader is exhausted.
     */
    public static void copyLines(BufferedReader reader, LineHandler handler) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            handler.handleLine(line);
        }
    }

    /**
     * Reads the rest of the stream as UTF-8 text. The stream is left open.
     */
    public static String toString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String readFile(File file, Charset charset) throws IOException {
        return Files.readString(file.toPath(), charset);
    }

    /**
     * @return the bytes free for this program on the volume holding the path (the nearest folder
     *         of it that exists), or -1 if unknown
     */
    public static long getFreeSpace(String path) {
        File dir = new File(path).getAbsoluteFile();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null ? dir.getUsableSpace() : -1;
    }

    /**
     * @return the size of the file in bytes, or 0 if it does not exist
     */
    public static long getFileSize(String fileName) {
        return new File(fileName).length();
    }

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void deleteRecursive(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (!file.delete()) {
            logger.debug("Unable to delete: {}", file.getAbsolutePath());
        }
    }

    /**
     * Copies the file, replacing any existing destination file.
     */
    public static void copyFile(File src, File dest) throws IOException {
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Checks that the file can be copied to the destination by copying it and deleting the copy.
     */
    public static void testCopyFile(File src, File dest) throws IOException {
        copyFile(src, dest);
        Files.delete(dest.toPath());
    }

    /**
     * Copies the file without replacing an existing file. If the destination exists, a number is
     * added to the name ("scan.pdf" becomes "scan-1.pdf", "scan-2.pdf", ...) until it is free.
     *
     * @return the name of the file written in the destination directory
     */
    public static String copyFileNoOverwrite(File src, File dest) throws IOException {
        final String baseName = FilenameUtils.getBaseName(dest.getName());
        final String extension = FilenameUtils.getExtension(dest.getName());
        File target = dest;
        for (int i = 1; ; i++) {
            try {
                Files.copy(src.toPath(), target.toPath());
                return target.getName();
            } catch (FileAlreadyExistsException e) {
                target = new File(dest.getParentFile(),
                        baseName + "-" + i + (extension.isEmpty() ? "" : "." + extension));
            }
        }
    }

    public static void serializeObjectToFile(File file, Object object) throws IOException {
        try (FileOutputStream fileOut = new FileOutputStream(file); ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(object);
        }
    }

    public static Object deserializeObjectFromFile(File file) throws IOException, ClassNotFoundException {
        try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
            return in.readObject();
        }
    }

    /**
     * Replaces the characters that are not allowed in file names (path separators, control
     * characters and {@code :*?"<>|}) and shortens the result to at most maxLength characters.
     */
    public static String sanitiseFileName(String name, String replacement, int maxLength) {
        final String sanitised = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", replacement).trim();
        return sanitised.length() > maxLength ? sanitised.substring(0, maxLength) : sanitised;
    }
}
