/*
 * Serves an internal JSON endpoint that reports the status of one central reports server. The
 * request passes the same WebUtils admin UI check as the other internal resource. Then the
 * ReportManager bean is fetched by name from the Spring context, and its status is turned into a
 * small map.
 */
package biz.brarorex.pcng.webservices.rest;

import biz.brarorex.pcng.reports.CentralReportsServerStatus;
import biz.brarorex.pcng.reports.ReportManager;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@Path(CentralReportsUiResource.PATH)
public class CentralReportsUiResource
{
    public static final String PATH = "/internal/centralreports";

    private static final Log logger = LogFactory.getLog(CentralReportsUiResource.class);

    @Context
    private ServletContext _servletContext;

    @Context
    private HttpServletRequest _httpRequest;

    @Context
    private HttpServletResponse _httpResponse;

    @GET
    @Produces("application/json")
    @Path("/server/{id}/status")
    public Response getServerStatus(@PathParam("id") int id)
    {
        validateSecurityAndConfigure();
        // The integer path ID is passed as its decimal string; for example, /server/7/status looks
        // up "7".
        CentralReportsServerStatus status = getReportManager().getCentralReportsServerStatus(String.valueOf(id));

        Map<String, String> viewModel = Maps.newHashMap();
        // id holds the status enum constant name for code to compare, label holds that status
        // localized for the user, and detail holds the manager's detail text.
        viewModel.put("id", status.getStatus().name());
        viewModel.put("label", status.getStatus().getLocalizedName(getUserLocale()));
        viewModel.put("detail", status.getDetail());

        return Response.ok(viewModel).build();
    }

    /**
     * Uses the servlet request's preferred locale, taken from the Accept-Language header or else
     * the server default; being protected, subclasses can override it.
     */
    protected Locale getUserLocale()
    {
        return _httpRequest.getLocale();
    }

    private void validateSecurityAndConfigure()
    {
        WebUtils.validateAdminUISecurityAndConfigureRequest(_httpRequest, _httpResponse);
    }

    private ReportManager getReportManager()
    {
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(_servletContext);
        return (ReportManager) ctx.getBean("reportManager");
    }

}
