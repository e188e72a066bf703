/*
 * Declares tracking of uploads keyed by a guid. A new upload is registered first, then its bytes
 * read are updated against the content length, stored files are attached with their form field
 * names, and the files are deleted at the end. FileUploadStatus keeps its progress counters and
 * size flag in volatile fields, so writes from one thread are visible to readers on another.
 * FileMetaData is an immutable record of one stored file.
 */
package biz.brarorex.pcng.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public interface FileUploadManager {

    String registerNewUpload();

    /**
     * May return null, so callers must check the result before reading progress.
     */
    @Nullable
    FileUploadStatus getFileUploadStatus(String filename);

    void addUploadedFile(
        String guid,
        File file,
        String filename,
        String inputFieldName
    );

    void maxSizeExceeded(String filename);

    void updateFileUploadStatus(
        String guid,
        long bytesRead,
        long contentLengthBytes
    );

    void deleteUploadFiles(String guid);

    public static class FileMetaData {
        private final File _file;
        private final String _fileNameOrPath;
        private final String _fieldName;

        /**
         * The constructor is package-private, so only code in this package creates instances, as
         * FileUploadStatus.addUploadedFile does.
         */
        FileMetaData(
            File file,
            String fileNameOrPath,
            String fieldName
        ) {
            _file = file;
            _fileNameOrPath = fileNameOrPath;
            _fieldName = fieldName;
        }

        public File getFile() {
            return _file;
        }

        public String getFileNameOrPath() {
            return _fileNameOrPath;
        }

        public String getFieldName() {
            return _fieldName;
        }
    }

    public static class FileUploadStatus {

        /**
         * getUploadedFiles returns this list itself rather than a copy, so callers see later
         * additions.
         */
        private final ArrayList<FileMetaData> _fileMeta = new ArrayList<>();
        private volatile long _readBytes;
        private volatile long _contentLengthBytes;
        private volatile boolean _maxSizeExceeded;

        public List<FileMetaData> getUploadedFiles() {
            return _fileMeta;
        }

        public void addUploadedFile(
            File file,
            String filename,
            String inputFieldName
        ) {
            _fileMeta.add(new FileMetaData(file, filename, inputFieldName));
        }

        public long getReadBytes() {
            return _readBytes;
        }

        public void setReadBytes(long readBytes) {
            _readBytes = readBytes;
        }

        /**
         * Returns 0 when either count is zero, which also avoids dividing by a zero length.
         * Otherwise the result is truncated: for example, 1023 of 2048 bytes gives 49.95, which
         * becomes 49.
         */
        public int getReadPercentage() {
            if (getReadBytes() == 0 || getContentLengthBytes() == 0) {
                return 0;
            }
            return (int) (100d * ((double) getReadBytes() / (double) getContentLengthBytes()));
        }

        public long getContentLengthBytes() {
            return _contentLengthBytes;
        }

        public void setContentLengthBytes(long contentLengthBytes) {
            _contentLengthBytes = contentLengthBytes;
        }

        /**
         * Becomes true as soon as any byte has been recorded.
         */
        public boolean isStarted() {
            return _readBytes > 0;
        }

        /**
         * While both counts are still 0 this returns true, so the result is only meaningful
         * together with isStarted or once a content length has been set.
         */
        public boolean isComplete() {
            return getReadBytes() >= getContentLengthBytes();
        }

        public boolean isMaxSizeExceeded() {
            return _maxSizeExceeded;
        }

        public void setMaxSizeExceeded(boolean maxSizeExceeded) {
            _maxSizeExceeded = maxSizeExceeded;
        }
    }
}
