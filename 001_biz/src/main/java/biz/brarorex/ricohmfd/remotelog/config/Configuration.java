/*
 * Holds the remote log buffer size and upload interval. It also holds the package prefix the log4j
 * filter excludes and the encoding given to the appender.
 */
package biz.brarorex.ricohmfd.remotelog.config;

public class Configuration {

    public static final String PACKAGE_NAME = "biz.brarorex.ricohmfd.remotelog";
    public static final String ENCODING = "UTF-8";

    private final int bufferSizeBytes;
    private final long uploadIntervalMs;

    public Configuration(final int bufferSizeBytes, final long uploadIntervalMs) {
        this.bufferSizeBytes = bufferSizeBytes;
        this.uploadIntervalMs = uploadIntervalMs;
    }

    public int getBufferSizeBytes() {
        return bufferSizeBytes;
    }

    public long getUploadIntervalMs() {
        return uploadIntervalMs;
    }

}
