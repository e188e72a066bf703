/*
 * Holds a MIME type string together with a display name and one or more file extensions, where the
 * first extension is the default.
 */
package biz.brarorex.pcng.domain;

import com.google.common.base.Preconditions;

import java.io.Serializable;

public class MimeType implements Serializable {

    private static final long serialVersionUID = 7164502758056305338L;

    private final String _mimeType;
    private final String _commonName;
    private final String[] _fileExtensions;

    public MimeType(String mimeType, String commonName, String... fileExtensions) {

        // At least one extension is required so that getDefaultFileExtension can always read index
        // 0; a null or empty array throws IllegalArgumentException.
        Preconditions.checkArgument(fileExtensions != null && fileExtensions.length > 0, "fileExtensions array argument needs to have at least one member");

        this._mimeType = mimeType;
        this._commonName = commonName;
        this._fileExtensions = fileExtensions;
    }

    public String getMimeType() {
        return _mimeType;
    }

    public String getCommonName() {
        return _commonName;
    }

    public String[] getFileExtensions() {
        return _fileExtensions;
    }

    public String getDefaultFileExtension() {
        return _fileExtensions[0];
    }

    @Override
    public String toString() {
        // Returns only the MIME type string, without the name or extensions.
        return _mimeType;
    }
}
