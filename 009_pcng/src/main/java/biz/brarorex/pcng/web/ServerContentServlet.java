package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.io.IOUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet to serve resource files.
 *
 */
public class ServerContentServlet extends HttpServlet
{

  /** Parameter to specify the base directory from which files are loaded. */
  private static final String PARAM_BASE_DIR = "base-dir";

  /** Logging ref **/
  private static final Log  logger      = LogFactory.getLog(ServerContentServlet.class);

  private static final int  BUFFER_SIZE = 10240;

  /** Base dir param. */
  private String            _baseDirParam;

  /** Base dir in file system that items will be loaded from. */
  private File              _baseDir;

  /** Base dir canonical path; used to ensure files are in the base dir. */
  private String            _baseDirCanonicalPath;

  @Override
  public void init(ServletConfig servletConf) throws ServletException
  {
    super.init(servletConf);
    _baseDirParam = servletConf.getInitParameter(PARAM_BASE_DIR);

    if (StringUtils.isBlank(_baseDirParam))
    {
      throw new ServletException("No '" + PARAM_BASE_DIR + "' parameter specified for" + " servlet '" + servletConf.getServletName() + "'");
    }

    logger.debug("Initialise server content servlet: " + getServletName() + ". Dir: " + _baseDirParam);

    // base-dir is resolved against the server home, not the process working directory.
    File baseDir = new File(ServerConfig.getInstance().getServerHome(), _baseDirParam);

    if (!(baseDir.exists() && baseDir.isDirectory()))
    {
      throw new ServletException("Base dir for servlet '" + servletConf.getServletName() + "' does not exist: " + baseDir.getAbsolutePath());
    }

    _baseDir = baseDir;

    try
    {
      // Computed once at startup. Every request compares its own canonical path against this
      // lower-cased value.
      _baseDirCanonicalPath = baseDir.getCanonicalPath().toLowerCase();
    }
    catch (IOException e)
    {
      throw new ServletException("Unable to canonicalize base dir path. " + e.getMessage(), e);
    }
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    String path = request.getPathInfo();

    if (path == null)
    {
      // A missing path info resolves to the base dir itself. That passes the containment check but
      // is not a file, so it ends in a 404.
      path = "";
    }

    File file = new File(_baseDir, path);

    // Must run before any exists or read check, so nothing outside the base dir is probed or
    // served. An out-of-base path fails with an exception rather than a 404.
    if (!isFileInBaseDir(file))
    {
      String msg = "File is '" + path + "'is outside the base dir.";
      logger.debug(msg);
      throw new ServletException(msg);
    }

    if (file.exists() && file.isFile() && file.canRead())
    {
      // check to see if the file has changed. otherwise
      // send-back a HTTP_NOT_MODIFIED
      long ifModSince = request.getDateHeader("If-Modified-Since");

      // getDateHeader returns -1 when the header is absent, so only a real date triggers the
      // check.
      if (ifModSince > 0)
      {
        long lastModified = file.lastModified();

        // HTTP dates carry whole seconds while lastModified has milliseconds, so one second of
        // slack is allowed. With a file time of 5,000,700 ms and a header of 5,000,000 ms,
        // 5,000,700 <= 5,001,000 gives 304.
        if (lastModified <= ifModSince + 1000)
        {
          response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
          return;
        }
      }

      // get cache control headers working properly: allow client to
      // cache the resource - ten minutes ~ 600 secs
      response.setHeader("Cache-Control", "max-age=600,public");

      // get the mime type from the file name
      String contentType = MimeTypeUtils.getMimeTypeFromFileName(path);

      if (null == contentType)
      {
        contentType = "application/octet-stream";
      }

      response.setContentType(contentType);

      int contentLength = (int) file.length();

      // An empty file gets no Content-Length header.
      if (contentLength > 0)
      {
        response.setContentLength(contentLength);
      }

      response.setDateHeader("Last-Modified", file.lastModified());

      OutputStream output = response.getOutputStream();
      InputStream in = new FileInputStream(file);

      try
      {
        byte[] buf = new byte[BUFFER_SIZE];
        int readBytes;

        while ((readBytes = in.read(buf)) > 0)
        {
          output.write(buf, 0, readBytes);
        }
      }
      finally
      {
        IOUtils.closeQuietly(in);
        // Closing the response stream completes the response, so nothing can be written after the
        // copy.
        IOUtils.closeQuietly(output);
      }
    }
    else
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Cannot read file: ${server.home}" + _baseDirParam + path);
    }
  }

  /**
   * @return true if file is contained in the Base dir; false to indicate the
   *         file needs to be checked further, or does not reside in the base
   *         dir at all.
   */
  private boolean isFileInBaseDir(File file)
  {
    String filePath;

    // The canonical form resolves ".." segments and symbolic links, so a path such as /../x that
    // climbs out of the base is refused. Both sides are lower-cased, so the match ignores case.
    try
    {
      // access the canonical path right there and now: it may change afterwards
      filePath = file.getCanonicalPath().toLowerCase();
    }
    catch (IOException e)
    {
      logger.error("IOException raised when resolving canonnical paths.", e);
      // A path that cannot be resolved counts as outside the base, so the request is rejected.
      return false;
    }

    // match the base dir itself or a path below it, not a sibling sharing the prefix
    return filePath.equals(_baseDirCanonicalPath) || filePath.startsWith(_baseDirCanonicalPath + File.separator);
  }
}
