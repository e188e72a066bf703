/*
 * Serves PNG images from the configured custom reports directory for GET requests and rejects
 * anything else with 404. The request path goes through several checks in turn. Every failed check
 * returns the same 404, so a client cannot tell which check failed.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.webservices.servlet.AutoWiringHttpServlet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serial;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public final class CustomReportExampleServlet extends AutoWiringHttpServlet {
  private static final Logger logger = LoggerFactory.getLogger(CustomReportExampleServlet.class);
  @Serial
  private static final long serialVersionUID = 6706004502239828060L;

  @Autowired
  private ServerConfig serverConfig;

  @Override
  protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    //noinspection DataFlowIssue
    if (request.getPathInfo() == null || request.getPathInfo().contains("..")) {
      // relative paths might allow access to non-blessed files
      response.sendError(HttpStatus.NOT_FOUND.value());
      return;
    }

    String fileName = request.getPathInfo();
    // Drops everything up to and including the first slash, so /sub/chart.png becomes
    // sub/chart.png. Later slashes stay and address subfolders.
    final int index = fileName.indexOf('/');
    if (index != -1) {
      fileName = fileName.substring(index + 1);
    }
    if (!fileName.toLowerCase().endsWith(".png")) {
      response.sendError(HttpStatus.NOT_FOUND.value());
      return;
    }

    // Canonicalising the base directory resolves symbolic links, so it can be compared with the
    // canonical form of the requested file below.
    final Path parentPath = Paths.get(serverConfig.getCustomReportsPath())
        .toAbsolutePath().normalize().toFile().getCanonicalFile().toPath();

    final File file = parentPath.resolve(fileName).normalize().toFile();
    // After links are resolved, the requested file must still lie under the reports directory, so
    // a link pointing outside it is also rejected.
    if (!file.getCanonicalFile().toPath().startsWith(parentPath + File.separator)) {
      // protect against traversal attempts -- this can occur, e.g. a request like ...%2F...%2F
      response.sendError(HttpStatus.NOT_FOUND.value());
      return;
    }

    if (!file.isFile()) {
      response.sendError(HttpStatus.NOT_FOUND.value());
      return;
    }
    if (!file.canRead()) {
      logger.debug("No read permission for requested `{}`.", file.getName());
      response.sendError(HttpStatus.NOT_FOUND.value());
      return;
    }

    // The try block closes only the file stream and leaves the response stream open for the
    // container.
    response.setContentType("image/png");
    try (FileInputStream inputStream = new FileInputStream(file)) {
      IOUtils.copy(inputStream, response.getOutputStream());
    }
  }
}
