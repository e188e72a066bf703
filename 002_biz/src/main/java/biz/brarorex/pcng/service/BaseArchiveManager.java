package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.tuple.Pair;

import javax.annotation.Nullable;

/**
 * This interface may be used by other archive managers so that stop-file logic can be in common.
 */
public interface BaseArchiveManager {
    
    /**
     * A null or empty name turns off stop-file handling in
     * ArchiveUtils.checkFreeAboveMinFreeSpace, which then only returns the free-space figure.
     */
    @Nullable 
    public String getFileStopArchivingName();
    public String getArchiveBasePath();
    /**
     * Minimum free space in MB, subtracted from the free space when checking the limit.
     */
    public int getArchiveMinFreeSpaceMb();
    public boolean isBelowMinFreeSpace();
    public String getMessageKey(String key);
    public boolean isArchivingEnabled();
    /**
     * Result shaped like ArchiveUtils.validateArchiveLocation: true with an empty message, or
     * false with an error message.
     */
    public Pair<Boolean, String> validateArchiveLocation();
    public void setArchiveMinFreeSpaceMb(int archiveMinFreeSpaceMb);
    public void setArchiveKeepFilesForDays (int days);
    public int getArchiveKeepFilesForDays();
    
    /**
     * Deletes archive files that are no longer needed.
     */
    public void deleteUnneededArchiveFiles();
    
}
