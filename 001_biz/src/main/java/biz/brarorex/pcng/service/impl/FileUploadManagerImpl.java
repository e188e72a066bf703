package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.FileUploadManager;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileUploadManagerImpl
 * Implementation of FileUploadManager, providing access to file upload data.
 * This is implemented using a thread safe concurrent hash map and an upload id
 * unique to each file upload.
 */
public class FileUploadManagerImpl implements FileUploadManager {
    private static final Logger logger = LoggerFactory.getLogger(FileUploadManagerImpl.class);

    /**
     * Read and written only inside the synchronized getNextUploadUID.
     */
    @GuardedBy("this")
    private int _currentUploadUID;
    private final Map<String, FileUploadStatus> _fileUploadStatuses = new ConcurrentHashMap<>();


    @Override
    public String registerNewUpload() {
        String uploadUID = String.valueOf(getNextUploadUID());
        _fileUploadStatuses.put(uploadUID, new FileUploadStatus());
        return uploadUID;
    }

    @Override
    public FileUploadStatus getFileUploadStatus(String uploadUID) {
        // Null for an unknown id or one already deleted.
        return _fileUploadStatuses.get(uploadUID);
    }

    @Override
    public void addUploadedFile(String uploadUID, File uploadFile, String uploadFileNameOrPath, String uploadFieldName) {
        logger.debug("Adding metadata for upload UID: {}, file: {}, fileName: {}, fieldName: {}",
                new Object[]{uploadUID, uploadFile, uploadFileNameOrPath, uploadFieldName});
        FileUploadStatus fus = _fileUploadStatuses.get(uploadUID);
        if (fus == null) {
            logger.warn("Tried to update file upload metadata for an upload UID that didn't exist: {}", uploadUID);
        } else {
            fus.addUploadedFile(uploadFile, uploadFileNameOrPath, uploadFieldName);
        }
    }

    @Override
    public void maxSizeExceeded(String uploadUID) {
        logger.debug("Upload size limit exceeded for upload UID: {}", uploadUID);
        FileUploadStatus fus = _fileUploadStatuses.get(uploadUID);
        if (fus == null) {
            logger.warn("Tried to record file upload size exceeded for an upload UID that didn't exist: {}", uploadUID);
        } else {
            fus.setMaxSizeExceeded(true);
        }
    }

    @Override
    public void updateFileUploadStatus(String uploadUID, long readBytes, long contentLengthBytes) {
        FileUploadStatus fus = _fileUploadStatuses.get(uploadUID);
        if (fus == null) {
            logger.warn("Tried to update file upload status for an upload UID that didn't exist: {}", uploadUID);
        } else {
            // These are set separately, so a concurrent reader may see the new readBytes with the
            // old length.
            fus.setReadBytes(readBytes);
            fus.setContentLengthBytes(contentLengthBytes);
        }
    }

    @Override
    public void deleteUploadFiles(String uploadUID) {
        logger.debug("Deleting upload files for UID: {}", uploadUID);
        FileUploadStatus fus = _fileUploadStatuses.get(uploadUID);
        if (fus != null) {
            for (FileMetaData fileMeta : fus.getUploadedFiles()) {
                File file = fileMeta.getFile();
                if (file != null && file.exists()) {
                    if (!file.delete()) {
                        logger.error("Failed to delete uploaded file: {}", file);
                    }
                }
            }
            // The entry is removed even when some deletions failed, so those files are no longer
            // tracked here.
            _fileUploadStatuses.remove(uploadUID);
        }
    }

    /**
     * Get next arbitrary unique upload UID. A simple monotonically increasing
     * number should be sufficient. If the counter overflows past the max
     * integer value, we reinitialise to 1 and accept the unlikely possibility
     * that a previous upload id is still in the map.
     *
     * @return uniqueUploadUID (int)
     */
    private synchronized int getNextUploadUID() {
        _currentUploadUID++;
        // Incrementing past Integer.MAX_VALUE wraps to a negative value, caught here, so issued
        // ids are always 1 or more.
        if (_currentUploadUID < 0) {
            _currentUploadUID = 1;
        }
        return _currentUploadUID;
    }

    /**
     * Drops the entry without deleting its files, unlike deleteUploadFiles.
     */
    protected void removeFileUploadStatus(String uploadUID) {
        _fileUploadStatuses.remove(uploadUID);
    }
}
