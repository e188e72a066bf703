/*
 * Serves static files from a directory under server home named by the base-dir init parameter.
 * init resolves that directory once and caches its lowercase canonical path. doGet maps the path
 * info onto it, rejects any path whose canonical form leaves it, lets CustomContentProxy act on
 * the file, and on a primary server falls back to server home for .js files that cannot be read.
 * It then answers 404, answers 304 through If-Modified-Since, or streams the file with content
 * type, length, Last-Modified and a 600-second Cache-Control header.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.CustomContentProxy;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple servlet for serving content from server home.
 */
public class ServerContentServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(ServerContentServlet.class);

    /**
     * Required init parameter: a directory path relative to server home.
     */
    private static final String PARAM_BASE_DIR = "base-dir";
    /**
     * Copy buffer of 10 KiB used for each read and write when streaming a file.
     */
    private static final int BUFFER_SIZE = 10240;

    private static final long serialVersionUID = 8872171906495411351L;

    /**
     * All three are set once in init and only read afterwards.
     */
    private String baseDirParam;
    private File baseDir;
    private String baseDirCanonicalPath;

    /**
     * Set the base dir.
     *
     * @param servletConf
     *            servlet config
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig servletConf) throws ServletException {
        super.init(servletConf);

        // Order matters: resolveBaseDir reads baseDirParam, and canonizeBaseDirPath reads baseDir.
        baseDirParam = parseBaseDirParam(servletConf);
        baseDir = resolveBaseDir(servletConf);
        baseDirCanonicalPath = canonizeBaseDirPath();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Get requested file from path info.
        String path = request.getPathInfo();
        if (path == null) {
            // A request for the servlet root maps to the base dir itself, which is a directory and
            // so ends in a 404 below.
            path = "";
        }
        // new File keeps any ".." segments as given, so containment is checked on the canonical
        // path next; a path that leaves the base dir raises a ServletException.
        File file = new File(baseDir, path);

        // Check if that file is within the basedir
        if (!isFileInBaseDir(file)) {
            String msg = "File is '" + path + "'is outside the base dir.";
            logger.debug(msg);
            throw new ServletException(msg);
        }

        // Let the custom content proxy handle the requested file
        CustomContentProxy.update(file, request.getRequestURI());

        // On the primary server, fall back to server home for JS files
        if ((!file.exists() || !file.isFile() || !file.canRead())
                && ServerConfig.getInstance().getServerType() == ServerTypeEnum.PRIMARY
                && StringUtils.endsWith(path, ".js")) {
            // The fallback applies only when the file is unusable, the server is PRIMARY and the
            // path ends in .js; the candidate must also stay inside server home under the same
            // segment rule, otherwise the original file is kept and a 404 follows.
            File serverHomeDir = new File(ServerConfig.getInstance().getServerHome(), ".");
            File serverHomeFile = new File(serverHomeDir, path);
            if (isFileInDir(serverHomeFile, serverHomeDir.getCanonicalPath().toLowerCase())) {
                file = serverHomeFile;
            }
        }

        // Check whether the file exists and readable, otherwise return 404
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            // The message shows the literal ${server.home} text followed by the base-dir parameter
            // and the path, not the resolved directory.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Cannot read file: ${server.home}" + baseDirParam + path);
            return;
        }

        /* Check if the file has been modified (or not present) on the user agent (browser). */
        long ifModSince = request.getDateHeader("If-Modified-Since");
        // getDateHeader returns -1 when the header is absent, so the check is skipped.
        if (ifModSince > 0) {
            long lastModified = file.lastModified();

            /* The user agent already has an up-to-date version of the file. Abort mission. */
            if (lastModified <= ifModSince + 1000L) {
                response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
        }

        // Prepare streams.
        OutputStream output = null;
        InputStream in = null;

        // Prevent too aggressive caching
        response.setHeader("Cache-Control", "max-age=600,public");

        // Set content type
        String contentType = MimeTypeUtils.getMimeTypeStringFromFileName(path);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        response.setContentType(contentType);

        // Content-Length is set only for a positive length, so a zero-byte file is sent without
        // one.
        int contentLength = (int) file.length();
        if (contentLength > 0) {
            response.setContentLength(contentLength);
        }

        // Cache Last-Modified header.
        response.setDateHeader("Last-Modified", file.lastModified());

        output = response.getOutputStream();
        in = new FileInputStream(file);
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int readBytes;
            // read returns -1 at end of stream, which ends the loop.
            while ((readBytes = in.read(buf)) > 0) {
                output.write(buf, 0, readBytes);
            }
        } finally {
            // Both streams are closed here, including when the copy fails partway.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * A missing or blank parameter throws, which fails init and stops the servlet from being put
     * into service.
     */
    private String parseBaseDirParam(ServletConfig servletConf) throws ServletException {

        String baseDirParam = servletConf.getInitParameter(PARAM_BASE_DIR);
        if (StringUtils.isBlank(baseDirParam)) {
            throw new ServletException("No '" + PARAM_BASE_DIR + "' parameter specified for servlet '"
                    + servletConf.getServletName() + "'");
        }
        logger.debug("Initialise server content servlet: {}. Dir: {}", getServletName(), baseDirParam);

        return baseDirParam;
    }

    /**
     * The directory must already exist and be a directory when init runs, or init fails.
     */
    private File resolveBaseDir(ServletConfig servletConf) throws ServletException {

        File baseDir = new File(ServerConfig.getInstance().getServerHome(), baseDirParam);
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            throw new ServletException("Base dir for servlet '" + servletConf.getServletName()
                    + "' does not exist: " + baseDir.getAbsolutePath());
        }
        return baseDir;
    }

    /**
     * Lowercasing makes every later containment check case-insensitive; the file paths are
     * lowercased the same way.
     */
    private String canonizeBaseDirPath() throws ServletException {
        try {
            return baseDir.getCanonicalPath().toLowerCase();
        } catch (IOException e) {
            throw new ServletException("Unable to canonicalize base dir path. " + e.getMessage(), e);
        }
    }

    private boolean isFileInBaseDir(File file) {
        return isFileInDir(file, baseDirCanonicalPath);
    }

    /**
     * A file is inside when its canonical path equals the directory or starts with the directory
     * plus a separator: with dir /srv/home/web, /srv/home/webx/a.js fails because /srv/home/web/
     * is not its prefix.
     */
    private boolean isFileInDir(File file, String dirCanonicalPath) {
        String filePath;
        try {
            filePath = file.getCanonicalPath().toLowerCase();
        } catch (IOException e) {
            logger.error("IOException raised when resolving canonnical paths.", e);
            // A path that cannot be resolved counts as outside, so doGet treats it as a rejected
            // path.
            return false;
        }
        // Match whole path segments so sibling dirs sharing the prefix are rejected
        return filePath.equals(dirCanonicalPath)
                || filePath.startsWith(dirCanonicalPath.endsWith(File.separator)
                        ? dirCanonicalPath : dirCanonicalPath + File.separator);
    }
}
