/*
 * Declares tracking of file uploads by id: an upload is registered, its metadata and byte progress
 * are updated as data arrives, and the finished file is then fetched or deleted. FileUploadStatus
 * holds one upload's progress in volatile fields, so a value written by the thread receiving the
 * upload is visible to a thread polling its progress. GetUploadFileResponse carries a nullable
 * file, file name and error code, where the error reports an exceeded size limit, a missing file
 * or an incomplete upload.
 */
package biz.brarorex.pcng.service;

import java.io.File;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public interface FileUploadManager
{

    String registerNewUpload();

    /**
     * Get a file upload status impl for the given upload id.
     *
     * @param uploadGuid get status impl for this id
     * @return the status
     */
    FileUploadStatus getFileUploadStatus(String uploadGuid);

    void updateMetadata(String uploadId, File file, String fileNameOrPath, String fieldName);

    /**
     * Mark the FileUpload as being rejected because it exceeds the maximum upload size.
     *
     * @param uploadId the upload to mark
     */
    void maxSizeExceeded(String uploadId);

    void updateFileUploadStatus(String uploadId, long readBytes, long contentLengthBytes);

    GetUploadFileResponse getUploadFile(String uploadId);

    void deleteUploadFile(String uploadId);

    static class FileUploadStatus
    {
        /**
         * Volatile gives visibility between threads but not atomic updates across several fields,
         * so readBytes and contentLengthBytes can be seen from different moments.
         */
        @CheckForNull private volatile File _file;
        private volatile long _readBytes;
        private volatile long _contentLengthBytes;
        @CheckForNull private volatile String _fileNameOrPath;
        @CheckForNull private volatile String _fieldName;
        private volatile boolean _maxSizeExceeded;

        @CheckForNull
        public File getFile()
        {
            return _file;
        }

        public void setFile(File file)
        {
            _file = file;
        }

        public long getReadBytes()
        {
            return _readBytes;
        }

        public void setReadBytes(long readSoFar)
        {
            _readBytes = readSoFar;
        }

        /**
         * The percentage is truncated toward zero, so 512 of 2048 bytes gives 25. It returns 0
         * while either count is zero, which also avoids dividing by zero.
         */
        public int getReadPercentage()
        {
            if (getReadBytes() == 0 || getContentLengthBytes() == 0)
            {
                return 0;
            }

            // Values above 100 are possible when more bytes are read than the declared content
            // length.
            final int readPercentage = (int)(100.0 *
                ((double)getReadBytes() / (double)getContentLengthBytes()));
            return readPercentage;
        }

        public long getContentLengthBytes()
        {
            return _contentLengthBytes;
        }

        public void setContentLengthBytes(long contentLengthBytes)
        {
            _contentLengthBytes = contentLengthBytes;
        }

        /**
         * An upload counts as started only once a byte has been read; setting metadata alone does
         * not start it.
         */
        public boolean isStarted()
        {
            return _readBytes > 0;
        }

        /**
         * The >= test means a read count past the declared length still counts as complete, and
         * with both counts still zero this returns true.
         */
        public boolean isComplete()
        {
            return getReadBytes() >= getContentLengthBytes();
        }

        @CheckForNull
        public String getFileNameOrPath()
        {
            return _fileNameOrPath;
        }

        public void setFileNameOrPath(String fileName)
        {
            _fileNameOrPath = fileName;
        }

        @CheckForNull
        public String getFieldName()
        {
            return _fieldName;
        }

        public void setFieldName(String fieldName)
        {
            _fieldName = fieldName;
        }

        public boolean isMaxSizeExceeded()
        {
            return _maxSizeExceeded;
        }

        public void setMaxSizeExceeded(boolean maxSizeExceeded)
        {
            _maxSizeExceeded = maxSizeExceeded;
        }
    }

    static class GetUploadFileResponse
    {
        public static enum GetUploadFileError { MaxUploadSizeExceeded, FileNotFound, UploadIncomplete }

        @CheckForNull private final File _file;
        @CheckForNull private final String _fileNameOrPath;
        @CheckForNull private final GetUploadFileError _error;

        public GetUploadFileResponse(@Nullable File file, @Nullable String fileNameOrPath,
                                     @Nullable GetUploadFileError error)
        {
            _file = file;
            _fileNameOrPath = fileNameOrPath;
            _error = error;
        }

        @CheckForNull
        public File getFile()
        {
            return _file;
        }

        @CheckForNull
        public String getFileNameOrPath()
        {
            return _fileNameOrPath;
        }

        @CheckForNull
        public GetUploadFileError getError()
        {
            return _error;
        }
    }

}
