package biz.brarorex.ricohmfd.remotelog.upload;

import biz.brarorex.ricohmfd.utils.AtomicBoolean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A log4j {@link Writer} implementation that performs an <b>asynchronous</b>
 * HTTP POST of a log file. The upload does not occur in the calling thread; a
 * separate thread is used so as to minimise the impact on the calling thread.
 * <p>
 * <p>
 * Only one upload is performed in any given moment; if the writer is asked to write to the buffer while an upload is in
 * progress, then the buffer will be dropped.
 * </p>
 */
public class SocketWriter extends Writer {

    private static final Logger logger = Logger.getLogger(SocketWriter.class);

    private final RemoteLogConnection connection;
    private final AtomicBoolean uploadInProgress = new AtomicBoolean(false);

    public SocketWriter(RemoteLogConnection connection) {
        this.connection = connection;
    }

    /**
     * Writes the given buffer contents to the remote server in an HTTP POST.
     */
    public void write(final char[] cbuf, final int off, final int len) throws IOException {

        if (!canWrite()) {
            logger.warn("No connection available, no upload will be performed and log buffer will be dropped");
            return;
        }

        // Only the thread that flips the flag from false to true uploads. Any write arriving
        // meanwhile is dropped, not queued.
        if (uploadInProgress.compareAndSet(false, true)) {
            // The data is copied because the upload runs after write returns, and the caller may
            // reuse cbuf by then.
            final char[] logDataToWrite = new char[len];
            System.arraycopy(cbuf, off, logDataToWrite, 0, len);
            Thread uploadThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        logger.debug("Uploading logs");
                        upload(logDataToWrite);
                    } catch (Exception e) {
                        logger.error("Failed to upload logs", e);
                    } finally {
                        // Cleared even when the upload fails, or no later write could ever upload
                        // again.
                        uploadInProgress.set(false);
                    }
                }
            }, "debug-log-upload-" + System.currentTimeMillis());
            uploadThread.start();
        } else {
            logger.warn("Log upload already in progress, log buffer will be dropped");
        }

    }

    public void flush() throws IOException {
        // not needed
    }

    public void close() throws IOException {
        // not needed
    }

    public boolean canWrite() {
        return connection.isConnectionAvailable();
    }

    private static final String CRLF = "\r\n";

    /**
     * Opens its own socket per call and always closes it once a socket was obtained.
     */
    private void upload(char[] data)
            throws IOException {

        String charset = "UTF-8";
        byte[] dataBytes = new String(data).getBytes(charset);
        InputStream inputStream = new ByteArrayInputStream(dataBytes);

        Socket socket = connection.createSocket();
        if (socket == null) {
            logger.warn("Connection not yet available, Unable to upload logs");
            // A null socket is simply dropped here; there is nothing to close.
            return;
        }

        String deviceId = connection.getDeviceId();
        if (deviceId == null) {
            logger.warn("No device ID exists, Unable to upload logs");
            socket.close();
            return;
        }

        // The hex form of the time keeps the boundary ASCII, e.g. 1700000000000 ms gives
        // "18bcfe56800".
        String boundary = Long.toHexString(System.currentTimeMillis()); // Timestamp used as a unique boundary value.
        String formStart = createFormStart(boundary);
        String formEnd = createFormEnd(boundary);
        Writer writer = null;
        try {
            // Get output stream to write file
            OutputStream output = socket.getOutputStream();
            writer = new OutputStreamWriter(output, charset);

            // Host is sent as the peer IP and port, not a host name.
            String host = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
            // Mixes a byte count with character counts. They agree only because the form parts are
            // pure ASCII: CRLF, hex boundary and fixed header text. Non-ASCII text there would
            // make Content-Length too small.
            int contentLength = dataBytes.length + formStart.length() + formEnd.length();

            writeURLAndHttpHeaders(deviceId, contentLength, boundary, host, writer);
            writeFormData(formStart, formEnd, inputStream, output, writer);
            logger.debug("Finished uploading logs");
            logResponse(socket);
        } finally {
            if (writer != null) {
                writer.close();
            }
            socket.close();
        }
    }

    private String createFormEnd(String boundary) {
        return
                CRLF + "--" + boundary + "--" + CRLF;
    }

    private String createFormStart(String boundary) {
        return
                ("--" + boundary + CRLF) +
                        "Content-Disposition: form-data; name=\"file\"; filename=\"debug.log\"" + CRLF +
                        "Content-Type: text/plain" + CRLF +
                        CRLF;
    }

    private void logResponse(Socket socket) throws IOException {
        // Get the response
        BufferedReader response = null;
        try {
            response = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Only the status line is read. The call blocks until the server sends a line or
            // closes the stream.
            logger.debug("HTTP response: " + response.readLine());
        } finally {
            if (response != null) {
                // Closing this reader closes the socket's input stream, which in Java also closes
                // the socket.
                response.close();
            }
        }
    }

    private void writeURLAndHttpHeaders(String deviceId, int contentLength, String boundary, String host, Writer writer) throws IOException {
        writer.write("POST /api/device/log/" + deviceId + " HTTP/1.1" + CRLF);
        writer.write("Content-Type: multipart/form-data; boundary=" + boundary + CRLF);
        writer.write("User-Agent: Java" + CRLF);
        writer.write("Host: " + host + CRLF);
        writer.write("Connection: keep-alive" + CRLF);
        writer.write("Content-Length: " + contentLength + CRLF);
        writer.write(CRLF);
        writer.flush();
    }

    private void writeFormData(String formStart, String formEnd, InputStream inputStream, OutputStream output, Writer writer) throws IOException {
        //Send beginning of form
        writer.write(formStart);
        // formStart must reach the stream before the raw bytes are written to output directly, or
        // the writer's buffer would put it after them.
        writer.flush();

        // Write file data
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush(); // Important before continuing with writer!

        // Send end of form
        writer.write(formEnd);
        writer.flush();
    }
}
