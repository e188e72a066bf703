/*
 * Serves the single-page web UI from the servlet document root. The bare path and every unmatched
 * path return index.html, so routing happens in the browser. A favicon route and a static-asset
 * route serve files directly. Each route sets a ten-minute public cache header, and the asset
 * route confines lookups to the static folder.
 */
package biz.brarorex.pcng.web.ui;

import biz.brarorex.pcng.web.CacheControlHeaderFeature;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;

@Path("/")
public class UIContentResource {

    public static final String PATH = "/ui";
    private final ServletContext _servletContext;

    /**
     * The servlet context is injected by JAX-RS and used only to find the document root.
     */
    public UIContentResource(@Context ServletContext servletContext) {
        _servletContext = servletContext;
    }

    /**
     * Returns index.html as the response entity. The file is not checked for existence here.
     */
    @GET
    @Path("")
    @Produces(MediaType.TEXT_HTML)
    @CacheControlHeaderFeature.CacheControlHeader("max-age=600,public")
    public Response getAppPage() {
        File page = getResourceAsFile("/index.html");
        return Response.ok(page, MediaType.TEXT_HTML_TYPE).build();
    }

    // SPA wildcard
    @GET
    @Path("/{path:.*}")
    @Produces(MediaType.TEXT_HTML)
    @CacheControlHeaderFeature.CacheControlHeader("max-age=600,public")
    public Response getAppPageWildcard() {
        return getAppPage();
    }

    /**
     * JAX-RS prefers templates with more literal characters, so this route and the static route
     * are chosen over the catch-all pattern. Any failure while resolving the file gives 404.
     */
    @GET
    @Path("favicon.ico")
    @CacheControlHeaderFeature.CacheControlHeader("max-age=600,public")
    public Response getIcon() {
        try {

            File page = getResourceAsFile("/favicon.ico");
            String contentType = "image/vnd.microsoft.icon";
            return Response.ok(page, contentType).build();
        } catch (Exception e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Serves a file below the static folder. A path with "..", a path that resolves outside the
     * folder, a missing file or a directory all give 404.
     */
    @GET
    @Path("static/{asset:.*}")
    @CacheControlHeaderFeature.CacheControlHeader("max-age=600,public")
    public Response getStaticContent(@PathParam("asset") String asset) {
        try {
            // Validate the asset path
            if (asset.contains("..")) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Get the base directory path and ensure it's canonical
            java.nio.file.Path baseDir = ResourceUtils.docRoot(_servletContext).resolve("static/").toAbsolutePath().normalize().toFile().getCanonicalFile().toPath();

            // Resolve and normalize the full path
            java.nio.file.Path requestedPath = baseDir.resolve(asset).normalize().toFile().getCanonicalFile().toPath();

            // Verify the resolved path is within the base directory
            if (!requestedPath.startsWith(baseDir + File.separator)) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Get the file and perform existence check
            File page = requestedPath.toFile();
            if (!page.exists() || page.isDirectory()) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // Determine content type and serve the file
            String contentType = MimeTypeUtils.getMimeTypeStringFromFileName(page.getName());
            return Response.ok(page, contentType).build();

        } catch (IOException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    /**
     * Resolves a resource path such as "/index.html" against the servlet document root.
     */
    private File getResourceAsFile(String resourcePath) {
        return new File(ResourceUtils.docRoot(_servletContext).toFile(), resourcePath);
    }
}
