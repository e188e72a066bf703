/*
 * Answers GET with the device info XML stored by ContextListener at startup.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceInfoServlet extends biz.brarorex.pcng.ext.device.fx.aip.BaseServlet {
    private static final long serialVersionUID = -7687094062540453767L;
    private final static Logger LOG = LoggerFactory.getLogger(BaseServlet.class.getName());

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        LOG.info("Get device info...");
        resp.setContentType("text/xml");
        // The content type names no charset, so the text is encoded explicitly as UTF-8 and
        // written as raw bytes.
        resp.getOutputStream().write(getServletContext().getAttribute("deviceInfo").toString().getBytes("UTF-8"));
    }
}
