package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class PropertiesUtils {
    
    private PropertiesUtils() {
    }
    
    
    /**
     * Rewrites the file in place, keeping comments, blank lines and line order, and replacing
     * values only for keys found in props. Keys not already in the file are appended at the end in
     * HashMap order.
     */
    public static void saveUpdatedProperties(String existingFile, Properties props)
            throws IOException {
        saveUpdatedProperties(existingFile, props, Collections.<String>emptyList());
    }

    /**
     * As {@link #saveUpdatedProperties(String, Properties)}, writing the given comment lines
     * (each prefixed with "# ") before any keys appended at the end.
     */
    public static void saveUpdatedProperties(String existingFile, Properties props,
            List<String> comments) throws IOException {

        // Encode the props in the standard properties format
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            // store produces ISO-8859-1 text with the standard escaping, so written values match
            // normal properties encoding. It also writes a leading "#" line, which the loop below
            // skips.
            props.store(baos, null);
            
        } finally {
            IOUtils.closeQuietly(baos);
        }

        BufferedReader reader = null;
        Map<String, String> encodedValues = new HashMap<String, String>(props.size());
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(baos.toByteArray()),
                    Charsets.ISO_8859_1));
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("#")) {
                    int equalsIndex = line.indexOf('=');
                    if (equalsIndex >= 0) {
                        String key = line.substring(0, equalsIndex);
                        String value = line.substring(equalsIndex + 1);
                        encodedValues.put(key, value);
                    }
                }
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }
        
        // Read existing file into memory
        List<String> existingLines = new ArrayList<String>(props.size() * 2);
        
        try {
            // The whole file is read before the writer opens it, because FileWriter truncates the
            // file.
            reader = new BufferedReader(new FileReader(existingFile));
            String line;
            while ((line = reader.readLine()) != null) {
                existingLines.add(line);
            }
        } finally {
            IOUtils.closeQuietly(reader);
        }
        
        // Write our properties to the stream
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(existingFile));
            for (String line : existingLines) {
                if (!line.startsWith("#")
                        && !org.apache.commons.lang.StringUtils.isBlank(line)) {
                    // Line could be a property=value
                    int equalsIndex = line.indexOf('=');
                    if (equalsIndex < 0) {
                        // Write line to new file
                        writer.println(line);
                    } else {
                        // = found, so could be a property and value pair
                        String key = line.substring(0, equalsIndex);
                        // Matching uses the exact text before the first '='. So "a = 1" gives key
                        // "a " and stays unchanged, and "a=..." is appended instead. Only the
                        // first line of a duplicated key is updated, since its entry is removed
                        // once written.
                        String newValue = encodedValues.get(key);
                        if (newValue == null) {
                            // wasn't something we wrote
                            writer.println(line);
                        } else {
                            // match! write new value
                            writer.print(key);
                            writer.print('=');
                            writer.println(newValue);
                            // done, so remove it
                            encodedValues.remove(key);
                        }
                    }
                } else {
                    // Just write the line unaltered
                    writer.println(line);
                }

            }
            
            // Write any values that weren't replaced
            if (!encodedValues.isEmpty()) {
                for (String comment : comments) {
                    writer.println("# " + comment);
                }
            }
            for (Map.Entry<String, String> entry : encodedValues.entrySet()) {
                writer.print(entry.getKey());
                writer.print('=');
                writer.println(entry.getValue());
            }
            
            writer.flush();
            if (writer.checkError()) {
                throw new IOException("Error writing properties file " + existingFile);
            }
            
        } finally {
            IOUtils.closeQuietly(writer);
        }
        
    }

    /**
     * Loads properties from a UTF-8 encoded stream. The stream is left open.
     */
    public static void loadProperties(InputStream in, Properties props) throws IOException {
        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Stores the properties UTF-8 encoded, with the given comment at the top. The stream is
     * flushed but left open.
     */
    public static void storeProperties(Properties props, OutputStream out, String comment)
            throws IOException {
        props.store(createWriter(out), comment);
    }

    /**
     * @return a UTF-8 writer on the stream, the encoding read by {@link #loadProperties}
     */
    public static Writer createWriter(OutputStream out) {
        return new OutputStreamWriter(out, StandardCharsets.UTF_8);
    }

    /**
     * @return a UTF-8 writer replacing the file's content
     */
    public static Writer createFileWriter(File file) throws IOException {
        return new FileWriter(file, StandardCharsets.UTF_8);
    }
}
