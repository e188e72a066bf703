/*
 * Writes a zip archive of files under a base directory, naming each entry by its path relative to
 * that directory with forward slashes. The predicate overload first walks the tree, skipping any
 * directory whose path ends in print-deploy/mac/drivers and subtrees that deny access, filters the
 * files with the optional predicate, then passes the list to the list overload. That overload
 * opens the archive and streams each file into its own entry. Files that disappear between listing
 * and zipping are logged and skipped; other I/O errors propagate to the caller.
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

    private static final Logger logger = LoggerFactory.getLogger( FileZipper.class );

    /**
     * A null predicate includes every file found; if the walk itself fails, the list is empty and
     * an archive with no entries is still written.
     */
    public static void zipFiles(
            final File zipFile,
            final File baseDir,
            final @Nullable Predicate<File> isFileIncluded )
            throws IOException {
        final List<File> fileList = generateFileList( baseDir, isFileIncluded );
        logger.debug( "Created file list to zip. Files: {}", fileList.size() );
        zipFiles( zipFile, baseDir, fileList );
    }

    /**
     * Every file must lie under baseDir, because each entry name is cut from its absolute path by
     * baseDir's length; an existing zipFile is truncated by FileOutputStream.
     */
    public static void zipFiles(
            final File zipFile,
            final File baseDir,
            final List<File> files )
            throws IOException {

        // Closing the ZipOutputStream first writes the archive's central directory, so the zip is
        // only complete once this block exits.
        try (
                final FileOutputStream fos = new FileOutputStream( zipFile );
                final ZipOutputStream zos = new ZipOutputStream( fos )
        ) {
            logger.info( "Creating zip file: {}", zipFile.getName() );

            zipFilesInternal( files, baseDir, zos );
        }
    }

    private static void zipFilesInternal(
            final List<File> files,
            final File baseDir,
            final ZipOutputStream zos ) throws IOException {

        // Progress is logged after every 50 written files; with 200 files the hundredth logs
        // "Written 100 of 200 files (50%)".
        int fileCount = 0;
        for ( final File file: files ) {
            try (
                    final FileInputStream in = new FileInputStream( file )
            ) {
                addToZip( zos, file, baseDir, in );

                fileCount++;
                if ( fileCount % 50 == 0 ) {
                    logger.debug( "Written {} of {} files ({}) to zip.",
                            fileCount, files.size(), Formatter.formatPercentage( (double)fileCount / (double)files.size(), 0, null ) );
                }
            } catch ( final FileNotFoundException e ) {
                // fileCount is not incremented for a skipped file, so the progress figures count
                // only files actually written.
                logger.warn( "Requested file did not exist when creating zip file: {}", file );
                continue;
            }
        }

    }

    /**
     * The entry takes the file's last-modified time; closeEntry must run before the next
     * putNextEntry starts another entry.
     */
    private static void addToZip( final ZipOutputStream zos, final File file, final File baseDir, final FileInputStream in ) throws IOException {
        final ZipEntry zi = new ZipEntry( generateZipEntry( file, baseDir ) );
        zi.setTime( file.lastModified() );
        zos.putNextEntry( zi );
        ByteStreams.copy( in, zos );
        zos.closeEntry();
    }

    private static String generateZipEntry( final File absoluteFile, final File baseDir ) {
        // Drops the base path plus one separator: with baseDir /data and file /data/logs/a.txt the
        // entry name is logs/a.txt.
        String path = StringUtils.substring( absoluteFile.getAbsolutePath(), baseDir.getAbsolutePath().length() + 1 );
        // On Windows the separator is a backslash, but on all other platforms it is a forward slash
        // - and for unzip we need it to be a forward slash
        if ( File.separatorChar == '\\' ) {
            path = path.replace( '\\', '/' );
        }
        return path;
    }

    /**
     * Only files are collected, not directories, so an empty directory yields no entry in the
     * archive.
     */
    private static List<File> generateFileList( final File node, final @Nullable Predicate<File> isFileIncluded ) {

        // relative, so that Path.endsWith matches the trailing elements of any directory
        final String MAC_OS_PATH_TO_IGNORE = "print-deploy/mac/drivers";

        try {
            final List<Path> paths = new ArrayList<>();
            Files.walkFileTree( node.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attr ) throws IOException {
                    // Path.endsWith compares whole name elements, so x/print-deploy/mac/drivers is
                    // skipped but x/my-print-deploy/mac/drivers is not.
                    if( dir.endsWith( MAC_OS_PATH_TO_IGNORE ) ) {
                        return FileVisitResult.SKIP_SUBTREE; // skip traversing of all nested items including the dir it self
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile( Path file, BasicFileAttributes attr ) throws IOException {
                    paths.add( file );
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed( Path file, IOException exc ) throws IOException {
                    // Any failure other than access denied is rethrown by the superclass, which
                    // aborts the whole walk and lands in the catch below.
                    if( exc instanceof AccessDeniedException ) {
                        return FileVisitResult.SKIP_SUBTREE; // skip traversing of all nested items including the dir it self
                    } else {
                        return super.visitFileFailed( file, exc );
                    }
                }

            } );

            // The predicate receives a File, and a null predicate keeps every collected path.
            return paths.stream()
                    .filter( path -> isFileIncluded == null || isFileIncluded.test( path.toFile() ) )
                    .map( Path::toFile )
                    .collect( Collectors.toList() );
        } catch ( final IOException e ) {
            // An error partway through discards every path gathered so far, not just the failing
            // one.
            logger.error( "Unable to generate file list, returning empty list instead.", e );
            return new ArrayList<>();
        }
    }

}
