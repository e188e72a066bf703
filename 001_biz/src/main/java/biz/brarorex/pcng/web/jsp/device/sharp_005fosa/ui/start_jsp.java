/*
 * Renders the device's start screen as form markup that posts to the start controller: a
 * background image, five message lines and a start button. _jspService chooses the image in steps:
 * a colour-panel flag replaces the default, and an explicit image source replaces both. It then
 * builds the title from translated messages plus the running application version. The translator
 * under "message_translator" must be present, and the five lines come from the attributes "line0"
 * to "line4".
 */
package biz.brarorex.pcng.web.jsp.device.sharp_005fosa.ui;

import biz.brarorex.pcng.ext.device.sharp.controller.SharpMessageTranslator;
import biz.brarorex.pcng.util.ApplicationInfo;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspFactory;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.HttpJspBase;
import org.apache.jasper.runtime.JspSourceDependent;

public final class start_jsp extends HttpJspBase implements JspSourceDependent {

    private static java.util.Map<String, Long> jspxDependants;

    public java.util.Map<String, Long> getDependants() {
        return jspxDependants;
    }

    public void _jspService(HttpServletRequest request,
                            HttpServletResponse response)
            throws java.io.IOException, ServletException {

        JspFactory _jspxFactory = null;
        jakarta.servlet.jsp.PageContext pageContext = null;
        HttpSession session = null;
        ServletContext application = null;
        ServletConfig config = null;
        JspWriter out = null;
        Object page = this;
        JspWriter _jspx_out = null;
        PageContext _jspx_page_context = null;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            response.setContentType("text/html");
            pageContext = _jspxFactory.getPageContext(this, request, response,
                    null, true, 8192, true);
            _jspx_page_context = pageContext;
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("\r\n\r\n");

            // The default is the monochrome background at 300 by 160. Each later branch sets the
            // file and both sizes together so they stay matched.
            String imagePath = "/images/device/sharp/background.gif";
            int imageWidth = 300;
            int imageHeight = 160;

            String colorLcd = (String) request.getAttribute("color_lcd");
            // Any non-null value selects the colour image, whatever its content, and the size
            // becomes 300 by 300.
            if (colorLcd != null) {
                imagePath = "/images/device/sharp/background_color.gif";
                imageWidth = 300;
                imageHeight = 300;
            }

            // An explicit image source overrides both earlier choices. In that case image_width
            // and image_height must be set as Integer, since unboxing a missing one throws and the
            // page goes to error handling.
            if (request.getAttribute("image_src") != null) {
                imagePath = (String) request.getAttribute("image_src");
                imageWidth = (Integer) request.getAttribute("image_width");
                imageHeight = (Integer) request.getAttribute("image_height");
            }

            // With the defaults this yields height='160' width='300'
            // src='/images/device/sharp/background.gif', which is written straight into the img
            // tag.
            String imageString = "height='" + imageHeight +
                    "' width='" + imageWidth +
                    "' src='" + imagePath + "'";

            SharpMessageTranslator translator = (SharpMessageTranslator) request.getAttribute("message_translator");

            String msg_welcome = translator.getString("StartController.welcome-text", new String[]{});
            String msg_version = translator.getString("StartController.version", new String[]{});
            // The title is the welcome text followed by a parenthesised part. That part holds the
            // fixed product name, the translated version label and the running version, each
            // separated by single spaces.
            String msg_title = msg_welcome + " " +
                    "(PaperCut " + msg_version + " " + ApplicationInfo.getInstance().getVersion() + ")";

            String msg_start = translator.getString("StartController.start", new String[]{});
            // One space is added on each side, so a start label of "Start" becomes " Start " as
            // the button value.
            String msg_start_pad = " " + msg_start + " ";

            String charSet = translator.getCharSetForLocale();
            // This replaces the text/html type set at the start. It still applies because nothing
            // has been flushed from the 8192-byte buffer, so the headers are not committed.
            response.setContentType("text/xml; charset="
                + charSet);


            out.write(" \r\n  \r\n<html>\r\n \r\n <body>\r\n  <form class='osa_message' title='");
            out.print( msg_title );
            out.write("' action='/device/sharp_osa/ui/controller/start.jsp'>\r\n    <img id='id_background' ");
            out.print( imageString );
            out.write(" />\r\n    <p>");
            // Each line attribute is printed as stored. JspWriter.print writes the text "null" for
            // an attribute that was never set.
            out.print( (String) request.getAttribute("line0") );
            out.write("</p>\r\n    <p>");
            out.print( (String) request.getAttribute("line1") );
            out.write("</p>\r\n    <p>");
            out.print( (String) request.getAttribute("line2") );
            out.write("</p>\r\n    <p>");
            out.print( (String) request.getAttribute("line3") );
            out.write("</p>\r\n    <p>");
            out.print( (String) request.getAttribute("line4") );
            out.write("</p>\r\n    <input id='id_ok' value='");
            out.print( msg_start_pad );
            out.write("' />\r\n </form>\r\n </body>\r\n</html>\r\n");
        } catch (Throwable t) {
            // SkipPageException ends the page quietly. Any other failure clears buffered output
            // before handlePageException handles it, so the error output does not follow a
            // half-written form.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
        } finally {
            // This releases the page context on both success and failure. The null check guards
            // against a failure before the factory was obtained.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
