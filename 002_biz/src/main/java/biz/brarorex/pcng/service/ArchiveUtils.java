/*
 * Static helpers shared by archive managers through BaseArchiveManager. getFreeSpace measures free
 * megabytes, and checkFreeAboveMinFreeSpace compares that with the manager's minimum, returns the
 * margin, and creates or deletes a stop file in the archive base path as the margin crosses zero.
 * getCheckSpaceInMillis turns that margin into a polling interval, so callers feed one result into
 * the other. validateArchiveLocation checks that the base directory exists and is writable,
 * writing a readme there if absent.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.service.impl.ScanArchiveManagerImpl;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveUtils
{
    public static int getFreeSpace(String directory) throws IOException
    {
        int freeSpaceMb = -1;
        
        // get an accurate amount of free space
        long freeSpaceBytes = IOUtils.getFreeSpace(directory);
        // A negative result means no value was obtained, so the commons-io kilobyte figure is used
        // instead.
        if (freeSpaceBytes >= 0)
        {
            // Integer division truncates: 5,368,709,120 bytes gives 5120 MB, and anything under
            // 1,048,576 bytes gives 0.
            freeSpaceMb = (int)((freeSpaceBytes/1024)/1024);
        }
        else 
        {
            // in the rare case that getFreeSpace returns no value we will use the less accurate version
            long freeSpaceK = FileSystemUtils.freeSpaceKb(directory);
            // Only one more division is needed here, so 2,097,152 KB gives 2048 MB.
            freeSpaceMb = (int)(freeSpaceK/1024);
        }
                
        return freeSpaceMb;
    }
        
    public static int checkFreeAboveMinFreeSpace(BaseArchiveManager archiveManager, ApplicationLogManager applicationLogManager)
    {
        Logger logger = LoggerFactory.getLogger(archiveManager.getClass());
        String archivePath = archiveManager.getArchiveBasePath();
        
        int free = 0;
        // If the lookup throws, free stays 0, so the margin becomes minus the minimum; with a 1000
        // MB minimum that is -1000, which counts as below the limit.
        try 
        {
            free = getFreeSpace(archivePath);
        }
        catch (Exception e)
        {
            logger.error("Error getting free space in director: {}, err: {}", archivePath, e);
        }
        
        int min = archiveManager.getArchiveMinFreeSpaceMb();
        // Example: 1500 MB free and a 1000 MB minimum give a margin of 500, and a margin of
        // exactly 0 is not below the limit.
        int freeAboveLimit = free - min;
        boolean isBelow = freeAboveLimit < 0;
        
        String stopFileName = archiveManager.getFileStopArchivingName();
        
        // Without a stop-file name, no stop file is touched and nothing goes to the application
        // log; only the margin is returned.
        if (stopFileName == null || stopFileName.isEmpty()) 
        {
            return freeAboveLimit;
        }
        
        File stopArchivingFile = new File(archivePath, stopFileName);
                
        if (isBelow)
        {            
            if (logger.isDebugEnabled())
            {
                logger.debug("Archive has less then minimum free space available. Free: {} MB, Min: {} MB", free, min);
            }
            
            // Logging and creation happen only on a check that finds the file missing, so repeated
            // low-space checks don't flood the application log while the file exists.
            if (!stopArchivingFile.exists())
            {
                String freeFormatted = biz.brarorex.pcng.util.Formatter.formatNumber(free, 0, java.util.Locale.getDefault());
                String minFormatted = biz.brarorex.pcng.util.Formatter.formatNumber(min, 0, java.util.Locale.getDefault());

                logger.info("Archive has less than the minimum free space available. Stopping archiving and spool preview image generation. Free: {}, Minimum: {}",
                        freeFormatted,
                        minFormatted);

                applicationLogManager.logError(archiveManager.getClass(),
                        archiveManager.getMessageKey("not-archiving-free-space-too-low"),
                        new String[] {freeFormatted, minFormatted});

                // A failed creation is only debug-logged, so the next low check finds the file
                // still absent and logs the error again.
                try {
                    stopArchivingFile.createNewFile();
                } 
                catch (IOException e) {
                    logger.debug("Unable to create the 'stop-archiving' file: {} err: {}", stopArchivingFile.getAbsolutePath(), e.getMessage());
                }
            }
        }
        else 
        {
            if (stopArchivingFile.exists())
            {
                // If deletion fails the file stays, so each later check repeats this warning until
                // it is removed.
                if (!stopArchivingFile.delete())
                {
                    String msg = "Unable to delete the stop archiving file: " + stopArchivingFile.getAbsolutePath() +
                            ". Please check the permissions of this file or remove it to re-enable archiving.";
                    logger.error(msg);
                    applicationLogManager.logRaw("", com.papercut.server.lang.service.ApplicationLogLevelEnum.WARNING, msg);
                }
                else 
                {                    
                    String freeFormatted = biz.brarorex.pcng.util.Formatter.formatNumber(free, 0, java.util.Locale.getDefault());
                    String minFormatted = biz.brarorex.pcng.util.Formatter.formatNumber(min, 0, java.util.Locale.getDefault());
                    // only log if we previously blocked
                    applicationLogManager.logWarn(archiveManager.getClass(),
                            archiveManager.getMessageKey("archiving-enabled-free-space-available"),
                            new String[] {freeFormatted, minFormatted});
                }
            }
        }
        
        return freeAboveLimit;
    }
    
    
    /**
     * Smaller margins mean more frequent checks: below 500 MB every 5 s, below 1000 every 10 s,
     * below 2000 every 15 s, otherwise every 60 s. Negative margins fall in the first band, and a
     * margin of 1200 gives 15000.
     */
    public static long getCheckSpaceInMillis (int freeAboveLimit)
    {
        // by default check for this setting 
        // once a minute
        long checkSpaceInMillis = 60000; 
        if (freeAboveLimit < 500)
        {
            // we are getting very close
            // check much more often
            checkSpaceInMillis = 5000;
        }
        else 
        if (freeAboveLimit < 1000)
        {
            // checking half often as above
            checkSpaceInMillis = 10000;
        }
        else 
        if (freeAboveLimit < 2000)
        {
            // slightly closer so check 
            // more often
            checkSpaceInMillis = 15000;
        }
        
        return checkSpaceInMillis;
    }
   
    /**
     * Returns (true, "") when valid, otherwise (false, localized error). Each step runs only if
     * the earlier ones passed, so a missing directory skips both the readme write and the
     * writability check.
     */
    public static Pair<Boolean, String> validateArchiveLocation(BaseArchiveManager archiveManager, 
                                                                ApplicationLogManager applicationLogManager, 
                                                                String readmeFileName, 
                                                                String readmeContents) {
        
        Logger logger = LoggerFactory.getLogger(archiveManager.getClass());
        String baseDir = archiveManager.getArchiveBasePath();
        // The error text is built before any check and is always looked up against
        // ScanArchiveManagerImpl with the manager's key.
        String errorMsg = Messages.getString(ScanArchiveManagerImpl.class, archiveManager.getMessageKey("invalid-archive-location"), new String[] {baseDir});
        Pair<Boolean, String> retError = Pair.from(false, errorMsg);
        Pair<Boolean, String> response = Pair.from(true, "");
        
        File archiveDir = new File(baseDir);
        
        if (!archiveDir.exists() || !archiveDir.isDirectory()) {
            logger.error("The archive directory at {} does not exist!", baseDir);
            response = retError;
        }
        
        File readmeFile = new File(baseDir, readmeFileName);
        if (response.get0()) {
            // An existing readme is left as is, so new readmeContents are not written over it.
            if(!readmeFile.exists()) {
                try {
                    Files.asCharSink(readmeFile, Charsets.UTF_8).write(readmeContents);
                } catch (IOException e) {
                    logger.error("Unable to write {} file.", readmeFileName);
                    response = retError;
                }
            }
        }
        
        // Some systems may report the directory as writable while writing a file into it fails,
        // so check both the directory and the readme file
        if (response.get0()) {
            // An existing read-only readme also fails this check.
            if (!archiveDir.canWrite() || !readmeFile.canWrite()) {
                logger.error("The archive directory at {} is not writable!", baseDir);
                response = retError;
            } 
        } 
        
        // Failures reach the application log only while archiving is enabled; otherwise they go
        // only to the class logger.
        if (!response.get0() && archiveManager.isArchivingEnabled()) {
            applicationLogManager.logError(archiveManager.getClass(), 
                    archiveManager.getMessageKey("invalid-archive-location"),  
                            new String[] {baseDir});
        }
        
        return response;
    }
}
