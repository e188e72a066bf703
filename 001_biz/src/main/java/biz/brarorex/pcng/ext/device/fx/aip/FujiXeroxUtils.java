/*
 * Static helpers used while preparing deployment to Fuji Xerox devices: they read, extract and
 * rewrite ZIP archives (nested archives included), move files, load a plugin's plugin.properties,
 * build URIs and temporary folder paths, and copy bean properties to and from Attribute lists. A
 * plugin is found by a streaming recursive search: loadPluginProperties calls the path-based
 * readZipFileEntry, which calls the stream-based one, which descends into matching inner archives.
 * updateZip rewrites an archive entry by entry, and uses setZippedEntryDetails to work out each
 * rewritten entry's header fields first. Most I/O failures reach callers as SetupException, and
 * Version gives numeric ordering of dotted version strings.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.SetupException;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.io.NullOutputStream;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import jakarta.ws.rs.core.UriBuilder;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import jp.co.fujixerox._2003._12.ssm.management.statusconfig.Attribute;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTimingEnum;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common Xerox AIP resources.
 *
 */
public class FujiXeroxUtils {

    private static final Logger logger = LoggerFactory.getLogger(FujiXeroxUtils.class);


    /**
     * Runs the callable with the given loader as the current thread's context class loader. The
     * previous loader is saved first and put back in finally, so it is restored even when the
     * callable throws.
     */
    public static <V> V runWithClassLoader(final ClassLoader classLoader, final Callable<V> callable) throws Exception {

        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        try {

            Thread.currentThread().setContextClassLoader(classLoader);

            return callable.call();
        } finally {

            Thread.currentThread().setContextClassLoader(cl);
        }
    }


    public static boolean fileExists(String basePath) {
        return new File(basePath).exists();
    }

    public static URI getURI(final String scheme, final String host, final int port, @Nullable final String path) {
        return UriBuilder.fromPath(StringUtils.defaultIfEmpty(path, "/"))
                                   .scheme(scheme)
                                   .host(host)
                                   .port(port)
                                   .build();
    }

    public static void forceMoveFile(final String src, final String dst) throws IOException {
        File srcFile = new File(src);
        File dstFile = new File(dst);
        // moveFile fails when the destination exists, so the destination is deleted first.
        // forceDelete also throws if the destination is missing, so it only runs when it exists.
        if (dstFile.exists()) {
            FileUtils.forceDelete(dstFile);
        }
        FileUtils.moveFile(srcFile, dstFile);
    }

    /**
     * Same as forceMoveFile, but an IOException is rethrown as a SetupException.
     */
    public static void moveFile(String srcPath, String dstPath) throws SetupException {
        try {
            forceMoveFile(srcPath, dstPath);
        } catch (IOException e) {
            throw new SetupException(e);
        }
    }

    /**
     * Copies every entry of inFile into a new outFile in the original order. Entries whose full
     * name ends with extension are replaced by the transformer's output, and all other entries are
     * copied through unchanged. Any failure, including one thrown by the transformer, is rethrown
     * as a SetupException.
     */
    public static void updateZip(final String inFile, final String outFile, final String extension, final StreamTransformer transformer) throws SetupException {

        try {

            try (ZipFile zipFile = new ZipFile(inFile); ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(outFile))) {

                for (ZipEntry srcEntry : Collections.list(zipFile.entries())) {

                    InputStream is = zipFile.getInputStream(srcEntry);

                    if (srcEntry.getName().endsWith(extension)) {

                        logger.debug("Update {} file in ZIP: {}", srcEntry.getName(), inFile);

                        // prepare modified zip entry
                        byte[] byteArray = ByteStreams.toByteArray(transformer.transform(is));
                        ZipEntry zipEntry = new ZipEntry(srcEntry.getName());
                        zipEntry.setMethod(ZipOutputStream.DEFLATED);
                        // The compression method is copied from the source entry.
                        zipEntry.setMethod(srcEntry.getMethod());
                        // ZipOutputStream rejects a STORED entry unless its size and CRC are set
                        // before putNextEntry, so both are computed here from the new bytes.
                        if (zipEntry.getMethod() == ZipEntry.STORED) {
                            CRC32 crc = new CRC32();
                            crc.update(byteArray);
                            zipEntry.setSize(byteArray.length);
                            zipEntry.setCrc(crc.getValue());
                        }
                        zipEntry.setExtra(srcEntry.getExtra());
                        // Fills in the remaining size details by doing a trial write of the same
                        // bytes, before the real write below.
                        setZippedEntryDetails(zipEntry, byteArray);
                        zos.putNextEntry(zipEntry);
                        zos.write(byteArray);
                    } else {

                        // simply add, to maintain existing structure
                        zos.putNextEntry(srcEntry);
                        IOUtils.copy(is, zos, false);
                    }

                    zos.closeEntry();
                }
            }
        } catch (Exception e) {
            throw new SetupException(e);
        }
    }

    /**
     * Receives the stream of one matching entry and returns the replacement content, which
     * updateZip reads to the end.
     */
    interface StreamTransformer {
        InputStream transform(InputStream is) throws Exception;
    }

    /**
     * Writes data as zipEntry into a stream that discards its output, so ZipOutputStream computes
     * and stores the entry's uncompressed size, compressed size and CRC on the passed object. The
     * entry is returned so the call can be chained, and the stream is always finished and closed.
     */
    static ZipEntry setZippedEntryDetails(final ZipEntry zipEntry, final byte[] data) throws IOException {

        ZipOutputStream zippedStream = new ZipOutputStream(new NullOutputStream());
        try {
            zippedStream.putNextEntry(zipEntry);
            zippedStream.write(data);
            zippedStream.closeEntry();
        } finally {
            zippedStream.finish();
            zippedStream.close();
        }
        return zipEntry;
    }

    /**
     * Extracts every entry into outputDir and returns the absolute paths of the extracted files.
     * Directories are created but not listed.
     */
    public static List<String> unzip(final String file, final String outputDir) throws SetupException {

        logger.debug("Unzip {} to {}", file, outputDir);

        final List<String> unzipped = Lists.newArrayList();
        try {
            ZipFile zipFile = new ZipFile(file);
            try {
                // Canonical paths resolve ".." and links, so the containment check below compares
                // real locations.
                String outputPath = new File(outputDir).getCanonicalPath();
                for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {

                    ZipEntry entry = entries.nextElement();
                    File entryDestination = new File(outputDir, entry.getName());

                    // reject entries that would be extracted outside the output folder
                    String destinationPath = entryDestination.getCanonicalPath();
                    // An entry such as "../evil.txt" resolves outside outputDir and aborts the
                    // whole extraction as a SetupException. Files already extracted stay on disk.
                    if (!destinationPath.equals(outputPath) && !destinationPath.startsWith(outputPath + File.separator)) {
                        throw new IOException("Zip entry outside of output folder: " + entry.getName());
                    }

                    // Parents are created for every entry, because an archive may list a file
                    // without separate entries for its folders. mkdirs returns false when the
                    // folder already exists, so only new folders are logged.
                    if (entryDestination.getParentFile().mkdirs()) {
                        logger.debug("Created parent folder for path: {}", entryDestination);
                    }

                    if (entry.isDirectory()) {
                        if (entryDestination.mkdirs()) {
                            logger.debug("Created destination folder: {}", entryDestination);
                        }
                    } else {
                        logger.debug("Extract: {}", entry.getName());

                        InputStream in = zipFile.getInputStream(entry);
                        OutputStream out = new FileOutputStream(entryDestination);
                        try {
                            IOUtils.copy(in, out, false);
                        } finally {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                        }
                        unzipped.add(entryDestination.getAbsolutePath());
                    }
                }
            } finally {
                IOUtils.closeQuietly(zipFile);
            }
        } catch (IOException ex) {
            throw new SetupException(ex);
        }

        logger.debug("{} files extracted to: {}", unzipped.size(), outputDir);
        return unzipped;
    }

    @Nullable
    static byte[] readZipFileEntry(String zipFilePath, String entryName) throws SetupException {

        try {
            try (ZipFile zipFile = new ZipFile(zipFilePath)) {

                for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {

                    if (FilenameUtils.getName(zipEntry.getName()).equals(entryName)) {

                        try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {

                            return ByteStreams.toByteArray(inputStream);
                        }
                    }
                }

            }
        } catch (IOException ex) {
            throw new SetupException(ex);
        }

        return null;
    }

    @Nullable
    static byte[] readZipFileEntry(final String zipFilePath, final String entryName, @Nullable final String parentEntryName) throws SetupException {

        try {

            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {

                return readZipFileEntry(zis, entryName, parentEntryName);
            }
        } catch (IOException ex) {
            throw new SetupException(ex);
        }
    }

    @Nullable
    static byte[] readZipFileEntry(final ZipInputStream zis, final String entryName, @Nullable final String parentEntryName) throws IOException {

        ZipEntry zipEntry;

        while (( zipEntry = zis.getNextEntry() ) != null) {

            try {
                // ZipFile File.separator to be platform aware
                if (FilenameUtils.getName(zipEntry.getName()).equals(entryName)) {

                    return readZipEntry(zis);
                } else if (isZipFileName(zipEntry.getName())) {

                    // The filter applies only at the top level: the recursive call passes null, so
                    // every archive nested inside an accepted archive is searched.
                    if (!isMatchingFileName(zipEntry.getName(), parentEntryName)) {

                        logger.debug("Ignore inner archive: {}", zipEntry.getName());
                        continue;
                    }

                    logger.debug("Searching inside inner archive: {}", zipEntry.getName());

                    byte[] bytes = readZipEntry(zis);

                    // Process the contents
                    try (ZipInputStream zisInner = new ZipInputStream(new ByteArrayInputStream(bytes))) {

                        byte[] found = readZipFileEntry(zisInner, entryName, null);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            } finally {
                // The entry is closed on every path, including the continue and the returns above.
                zis.closeEntry();
            }
        }
        return null;
    }

    /**
     * A null filter accepts every name; otherwise the full entry path must equal it or match it as
     * a whole regular expression, so "lib/.*\\.jar" accepts "lib/a.jar" but not "a.jar". An
     * invalid regular expression throws PatternSyntaxException.
     */
    static boolean isMatchingFileName(final String fileName, final String parentEntryName) {

        return parentEntryName == null || fileName.equals(parentEntryName) || fileName.matches(parentEntryName);
    }

    /**
     * Reads only the current entry, because a ZipInputStream signals end of stream at the end of
     * each entry.
     */
    static byte[] readZipEntry(final ZipInputStream zis) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        IOUtils.copy(zis, baos, false);
        return baos.toByteArray();
    }

    static boolean isZipFileName(String name) {
        return name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".war");
    }

    static Properties loadProperties(InputStream in) throws IOException {
        Properties props = new Properties();
        props.load(in);
        return props;
    }

    /**
     * Locates plugin.properties anywhere in the plugin archive, or inside inner archives selected
     * by parentEntryName, and parses it. A path that is not a file throws
     * IllegalArgumentException, and an archive without the properties throws
     * IllegalStateException; these are not wrapped in SetupException.
     */
    public static Properties loadPluginProperties(final String pluginPath, @Nullable final String parentEntryName) throws SetupException {

        Preconditions.checkArgument(new File(pluginPath).isFile(), "Plugin path must be a file: %s", pluginPath);

        try {

            String pluginProperties = "plugin.properties";

            // A null parent is shown as an empty string, only for the log message and the error
            // text.
            String parent = MoreObjects.firstNonNull(parentEntryName, "");
            logger.debug("Searching for '{}/**/{}' in {}", new Object[] { parent, pluginProperties, pluginPath });

            byte[] bytes = readZipFileEntry(pluginPath, pluginProperties, parentEntryName);

            Preconditions.checkState(bytes != null, "Invalid XCP plugin - no plugin properties found in: %s (%s)", pluginPath, parent);

            return loadProperties(new ByteArrayInputStream(bytes));
        } catch (IOException e) {

            throw new SetupException("Failed to load plugin properties", e);
        }
    }

    /**
     * Attribute names are decapitalized with JavaBeans rules, so "Timeout" sets "timeout" while
     * "URL" stays "URL". Names with no matching bean property are silently ignored.
     */
    static void setProperty(BeanMap beanMap, String name, Object value) {

        String propName = Introspector.decapitalize(name);

        if (beanMap.containsKey(propName)) {
            beanMap.put(propName, value);
        }
    }

    /**
     * Applies each attribute to the bean after trimming name and value, with nulls trimmed to
     * empty strings.
     */
    static void setProperties(Object obj, List<Attribute> attrs) {

        BeanMap beanMap = new BeanMap(obj);
        for (Attribute attr : attrs) {
            setProperty(beanMap, StringUtils.trimToEmpty(attr.getName()), StringUtils.trimToEmpty(attr.getValue()));
        }
    }

    /**
     * The reverse of setProperties: each readable bean property with a non-null value becomes an
     * attribute, with a capitalized name ("timeout" to "Timeout") and its String.valueOf text. The
     * "class" property is skipped.
     */
    static List<Attribute> getProperties(Object obj) {

        List<Attribute> attrs = Lists.newArrayList();

        for (Object o : new BeanMap(obj).entrySet()) {

            Map.Entry<String, Object> e = (Map.Entry<String, Object>) o;

            if (!e.getKey().equals("class") && e.getValue() != null) {

                Attribute attr = new Attribute();
                attr.setName(WordUtils.capitalize(e.getKey()));
                attr.setValue(String.valueOf(e.getValue()));
                attrs.add(attr);
            }
        }

        return attrs;
    }


    /**
     * A dotted version of two or three numeric parts, compared numerically part by part, so 1.10
     * sorts after 1.9.
     */
    public static class Version implements Comparable<Version> {
        final int major;
        final int minor;
        final int other;

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getOther() {
            return other;
        }

        public Version(final String version) {

            Preconditions.checkArgument(version != null);

            String[] components = version.split("\\.");
            Preconditions.checkState(components.length > 1, "Invalid version format");

            major = Integer.parseInt(components[0]);
            minor = Integer.parseInt(components[1]);
            other = components.length > 2 ? Integer.parseInt(components[2]) : 0;
        }

        @Override
        public int compareTo(@Nullable Version that) {

            // Any version sorts after null.
            if (that == null) {
                return 1;
            }

            return ComparisonChain.start()
                    .compare(this.major, that.major)
                    .compare(this.minor, that.minor)
                    .compare(this.other, that.other)
                    .result();
        }

        @Override
        public boolean equals(@Nullable Object that) {

            if (this == that) {
                return true;
            }

            if (!( that instanceof Version )) {
                return false;
            }

            // Equality follows compareTo, and hashCode uses the same three fields, so equal
            // versions hash alike.
            return this.compareTo((Version) that) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(this.major, this.minor, this.other);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("major", major)
                    .add("minor", minor)
                    .add("other", other)
                    .omitNullValues()
                    .toString();
        }
    }

    static String getServiceFolder(final ListCsvResponse.Service service) {
        return StringUtils.substringBetween(service.getDescriptionUrl(), "http://localhost/cs/", "/");
    }

    /**
     * Checks each level for null, so a service without start timing data simply returns false.
     */
    static boolean isServiceStartType(final ListCsvResponse.Service service, final StartTimingEnum timing) {

        return service.getStartTiming() != null
                && service.getStartTiming().getTimings() != null
                && service.getStartTiming().getTimings().contains(timing);
    }

    public static String getDeploymentArtifactTempDir(final long deviceId, final String deviceName) {

        // Device 7 named "Front Desk" maps to a folder "device-7-Front_Desk" under java.io.tmpdir.
        // Only spaces are replaced, so other characters in the name go into the path unchanged.
        return FilenameUtils.concat(System.getProperty("java.io.tmpdir"), String.format("device-%d-%s/", deviceId, deviceName.replace(' ', '_')));
    }
}
