package biz.brarorex.ricohmfd.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Stream and file helpers for the device application.
 */
public final class IOUtils {
    private static final Logger logger = Logger.getLogger(IOUtils.class);

    private IOUtils() {
    }

    /**
     * Closes the stream, ignoring null and logging (not throwing) any error.
     */
    public static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            logger.debug("Error closing stream: " + e.getMessage());
        }
    }

    /**
     * Closes the stream, ignoring null and logging (not throwing) any error.
     */
    public static void closeQuietly(OutputStream out) {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            logger.debug("Error closing stream: " + e.getMessage());
        }
    }

    public static void serializeObjectToFile(File file, Object object) throws IOException {
        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(object);
            out.close();
        } finally {
            closeQuietly(fileOut);
        }
    }

    public static Object deserializeObjectFromFile(File file) throws IOException, ClassNotFoundException {
        FileInputStream fileIn = new FileInputStream(file);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            return in.readObject();
        } finally {
            closeQuietly(fileIn);
        }
    }

    /**
     * Lists the files in the directory whose names start with the prefix. Gives an empty array when
     * the directory does not exist or cannot be read.
     */
    public static File[] getFilesWithPrefix(String directory, final String prefix) {
        File[] files = new File(directory).listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix);
            }
        });
        return files == null ? new File[0] : files;
    }
}
