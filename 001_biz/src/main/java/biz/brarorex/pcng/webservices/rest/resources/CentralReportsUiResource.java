/*
 * Serves a JSON status for one central reports server, but only after the admin-UI security check
 * has run on the request. The report manager is looked up by bean name from the Spring web context
 * on each call rather than injected. The status label is localized with the locale the servlet
 * request reports.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.reports.CentralReportsServerStatus;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.util.WebUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(CentralReportsUiResource.PATH)
public class CentralReportsUiResource {
    private static final Logger logger = LoggerFactory.getLogger(CentralReportsUiResource.class);

    public static final String PATH = "/internal/centralreports";

    @Inject
    private ServletContext _servletContext;

    @Inject
    private HttpServletRequest _httpRequest;
    @Inject
    private HttpServletResponse _httpResponse;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/server/{id}/status")
    public Response getServerStatus(@PathParam("id") final int id) {
        // Runs first so that a request failing the admin-UI check never reaches the report
        // manager.
        validateSecurityAndConfigure();

        // The integer path id is passed on as a String because the report manager method takes
        // one, so /server/7/status asks for "7".
        CentralReportsServerStatus status = getReportManager().getCentralReportsServerStatus(String.valueOf(id));

        Map<String, String> viewModel = Maps.newHashMap();
        // id carries the enum constant name for client logic, label the same status in the user's
        // language, and detail is passed through as the manager returned it.
        viewModel.put("id", status.getStatus().name());
        viewModel.put("label", status.getStatus().getLocalizedName(getUserLocale()));
        viewModel.put("detail", status.getDetail());
        return Response.ok(viewModel).build();
    }

    /**
     * Jackson holder with a single boxed flag, so requireAllSites can be absent (null) as well as
     * true or false; toString prints it for logging.
     */
    public static class ConfigData {
        @JsonProperty
        Boolean requireAllSites;

        @Override
        public String toString() {
            return new ToStringBuilder(this).append("requireAllSites", requireAllSites).toString();
        }
    }

    /**
     * Uses the servlet request's own locale, which the container derives from Accept-Language or
     * else the server default; it is protected so a subclass can supply another.
     */
    protected Locale getUserLocale() {
        return _httpRequest.getLocale();
    }

    private void validateSecurityAndConfigure() {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse, true);
    }

    /**
     * Fetched from the Spring context of this servlet context on every call; a missing bean or a
     * wrong type fails here at request time.
     */
    private ReportManager getReportManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ReportManager) ctx.getBean("reportManager");
    }

    private ConfigManager getConfigManager() {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ConfigManager) ctx.getBean("configManager");
    }
}
