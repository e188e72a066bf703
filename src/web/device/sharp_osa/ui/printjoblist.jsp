<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.papercut.server.lang.ext.device.HeldPrintJob, org.owasp.encoder.Encode" %>
<html>
<body>
<form class='osa_list' title='Held print jobs' method='post' action='/device/sharp_osa/ui/controller/printjoblist.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<ul title='Held print jobs'>
<% for (HeldPrintJob job : (List<HeldPrintJob>) request.getAttribute("held_print_jobs")) { %>
<li><button type='submit' name='print_job_id' value='<%= Encode.forHtmlAttribute(job.getJobEventId()) %>'><%= Encode.forHtml(job.getDocumentName()) %></button>
 <%= Encode.forHtml(job.getFormattedTime()) %>, <%= job.getTotalPages() %> pages, <%= Encode.forHtml(job.getFormattedJobCost()) %></li>
<% } %>
</ul>
<input type='submit' name='print_all' value='Print all'/>
<input type='submit' name='logout' value='Log out'/>
</form>
</body>
</html>
