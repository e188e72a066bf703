/*
 * Renders the detail screen for one held print job as form markup for a Sharp OSA device panel.
 * _jspService reads two request attributes: a SharpMessageTranslator under "message_translator"
 * and a HeldPrintJob under "selected_held_job". It builds localized labels, escapes the job's text
 * fields and writes a form that posts back to the print job action controller. Both attributes
 * must be present, because a missing one makes a dereference throw, and the catch block then hands
 * that error to the page context.
 */
package biz.brarorex.pcng.web.jsp.device.sharp_005fosa.ui;

import biz.brarorex.pcng.ext.device.sharp.controller.ControllerUtils;
import biz.brarorex.pcng.ext.device.sharp.controller.SharpMessageTranslator;

import com.papercut.server.lang.ext.device.HeldPrintJob;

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

public final class printjobaction_jsp extends HttpJspBase implements JspSourceDependent {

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

            out.write("\r\n\r\n\r\n");

    SharpMessageTranslator translator = (SharpMessageTranslator) request.getAttribute("message_translator");

    // The empty array supplies no substitution arguments, so each message is used exactly as the
    // translator resolves it for its key.
    String msg_release_job = translator.getString("PrintJobAction.release-job", new String[]{});
    String msg_job_details = translator.getString("PrintJobAction.job-details", new String[]{});
    String msg_back = translator.getString("ListAccounts.back", new String[]{});

    // Every detail label is padded to this width, so each value written after its label and a
    // single space starts at the same column on the panel.
    int column1Width = 17; // length
    String msg_doc_name = translator.getRightPaddedString(column1Width, "PrintJobAction.document-name", new String[]{});
    String msg_user = translator.getRightPaddedString(column1Width, "PrintJobAction.user", new String[]{});
    String msg_pages = translator.getRightPaddedString(column1Width, "PrintJobAction.pages", new String[]{});
    String msg_cost = translator.getRightPaddedString(column1Width, "PrintJobAction.cost", new String[]{});
    String msg_print = translator.getString("PrintJobAction.print", new String[]{});
    String msg_cancel_job = translator.getString("PrintJobAction.cancel_job", new String[]{});

    // This is the job chosen before this page runs. Its name, user and id are escaped because they
    // are written inside single-quoted title and value attributes.
    HeldPrintJob selectedJob = (HeldPrintJob) request.getAttribute("selected_held_job");
    String documentName = ControllerUtils.escapeHtml(selectedJob.getDocumentName());
    String user = ControllerUtils.escapeHtml(selectedJob.getPrintedByUser());
    String jobEventId = ControllerUtils.escapeHtml(selectedJob.getJobEventId());

    // Escape values in order to prevent HTML tag injection.


    String charSet = translator.getCharSetForLocale();
    // This replaces the text/html type set at the start with XML in the locale's charset, e.g.
    // "text/xml; charset=UTF-8" when the translator returns UTF-8. It still takes effect because
    // the 8192-byte buffer holds only a few newlines so far, so the headers are not yet committed.
    response.setContentType("text/xml; charset="
        + charSet);


            out.write("\r\n\r\n<html>\r\n  <body>\r\n   <form class='osa_list' title='");
            out.print( msg_release_job );
            out.write("' action='/device/sharp_osa/ui/controller/printjobaction.jsp'>\r\n    <input id='id_ok' />\r\n    <input id='back' type='submit' value='");
            out.print( msg_back );
            out.write("' />\r\n    <ul title='");
            out.print( msg_job_details );
            out.write("'>\r\n      <li title=' '/>\r\n      <li title='");
            out.print( msg_doc_name );
            out.write(' ');
            out.print( documentName );
            out.write("'/>\r\n      <li title='");
            out.print( msg_user );
            out.write(' ');
            out.print( user );
            out.write("'/>\r\n      <li title='");
            out.print( msg_pages );
            out.write(' ');
            // Page count and cost are written as the job returns them, using JspWriter.print's
            // string conversion.
            out.print( selectedJob.getTotalPages() );
            out.write("'/>\r\n      <li title='");
            out.print( msg_cost );
            out.write(' ');
            out.print( selectedJob.getFormattedJobCost() );
            // Both submit inputs carry the same escaped job event id as their value, so the id
            // reaches the controller whichever button is pressed. The spaces inside the titles pad
            // the button labels.
            out.write("'/>\r\n      <li title=' '/>\r\n      <li>\r\n          <input id='print_job'  value='");
            out.print( jobEventId );
            out.write("' type='submit' title=' ");
            out.print( msg_print );
            out.write(" '/>\r\n          <input id='cancel_job' value='");
            out.print( jobEventId );
            out.write("' type='submit' title=' ");
            out.print( msg_cancel_job );
            out.write(" '/>\r\n      </li>\r\n    </ul>\r\n  </form>\r\n </body>\r\n</html>\r\n\r\n");
        } catch (Throwable t) {
            // SkipPageException ends the page with no error handling. Any other failure discards
            // the partial markup still in the buffer and passes the error to handlePageException.
            if (!(t instanceof SkipPageException)){
                out = _jspx_out;
                if (out != null && out.getBufferSize() != 0)
                    out.clearBuffer();
                if (_jspx_page_context != null) _jspx_page_context.handlePageException(t);
            }
        } finally {
            // This runs on success and on failure so the page context is always released. The null
            // check covers a failure that happens before the factory was obtained.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(_jspx_page_context);
        }
    }
}
