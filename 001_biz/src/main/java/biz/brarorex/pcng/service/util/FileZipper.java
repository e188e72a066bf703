/*
 * Writes a zip archive of files under a base directory. Entry names are made relative to that
 * directory and use '/' separators. One entry point walks the tree to build the list, applying an
 * optional filter. The walk skips any print-deploy/mac/drivers subtree and directories it cannot
 * read, and an unreadable tree gives an empty list. The other entry point zips a given list,
 * streaming each file into its own entry with its modification time and logging progress every 50
 * files.
 */
package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.util.Formatter;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileZipper {

    private static final Logger logger = LoggerFactory.getLogger(FileZipper.class);

    /**
     * A null predicate includes every file found by the walk.
     */
    public static void zipFiles(File zipFile, final File baseDir, @Nullable Predicate<File> isFileIncluded) throws IOException {
        final List<File> fileList = generateFileList(baseDir, isFileIncluded);
        logger.debug("Created file list to zip. Files: {}", fileList.size());
        zipFiles(zipFile, baseDir, fileList);
    }

    /**
     * Every file must lie under baseDir, because entry names are cut from the absolute path by the
     * length of baseDir plus one.
     */
    public static void zipFiles(File zipFile, final File baseDir, List<File> files) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            logger.info("Creating zip file: {}", zipFile.getName());
            zipFilesInternal(files, baseDir, zos);
        }
    }

    private static void zipFilesInternal(final List<File> files,
                                         final File baseDir,
                                         final ZipOutputStream zos) throws IOException {
        int fileCount = 0;
        for (File file : files) {

            // A file that vanished after listing is skipped with a warning; any other IOException
            // aborts the whole zip and propagates.
            try (FileInputStream in = new FileInputStream(file)) {
                addToZip(zos, file, baseDir, in);
                fileCount++;
                // For example, with 400 files the log fires at 50, 100 and so on, and 100 of 400
                // reports 25%.
                if(fileCount % 50 == 0) {
                    logger.debug("Written {} of {} files ({}) to zip.", fileCount, files.size(), Formatter.formatPercentage((double) fileCount / (double) files.size(), 0, null));
                }

            } catch (FileNotFoundException e) {
                logger.warn("Requested file did not exist when creating zip file: {}", file);
            }
        }
    }

    private static void addToZip(final ZipOutputStream zos,
                                final File file,
                                final File baseDir,
                                final FileInputStream in) throws IOException {

        ZipEntry zi = new ZipEntry(generateZipEntry(file, baseDir));
        // This keeps each file's modification time in the archive.
        zi.setTime(file.lastModified());
        zos.putNextEntry(zi);

        ByteStreams.copy(in, zos);

        zos.closeEntry();
    }

    private static String generateZipEntry(final File absoluteFile, final File baseDir ) {
        // The +1 drops the separator after baseDir, so /data/logs/a.txt under /data becomes
        // logs/a.txt.
        String path = StringUtils.substring(absoluteFile.getAbsolutePath(), baseDir.getAbsolutePath().length() + 1);

        // If the directory is being zipped from Windows, the path will contain '\' characters which should
        // be replaced with '/' when they are placed into the zip file directory structure.
        if (File.separatorChar == '\\') {
            path = path.replace('\\', '/');
        }

        return path;
    }

    private static List<File> generateFileList(File node, @Nullable Predicate<File> isFileIncluded) {
        // Relative so that Path.endsWith matches the trailing name elements of the visited directory
        final String MAC_OS_PATH_TO_IGNORE = "print-deploy/mac/drivers";

        try {
            List<Path> paths = new ArrayList<>();
            Files.walkFileTree(node.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(final Path dir, BasicFileAttributes attr) {
                    // The match is on trailing name elements, so the subtree is skipped at any
                    // depth, with no files added from it.
                    if (dir.endsWith(MAC_OS_PATH_TO_IGNORE)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
                    paths.add(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                    // An access-denied entry is skipped so that the walk continues; other failures
                    // are rethrown by the superclass and end in the catch below.
                    if (exc instanceof AccessDeniedException) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return super.visitFileFailed(file, exc);
                }
            });

            // The filter runs after the walk, so it only ever sees visited files, never
            // directories.
            return paths.stream().map(Path::toFile)
                    .filter(file -> isFileIncluded == null || isFileIncluded.test(file))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // Returning an empty list means the caller still writes a zip, just with no entries.
            logger.error("Unable to generate file list, returning empty list instead.", e);
            return new ArrayList<>();
        }
    }


}
