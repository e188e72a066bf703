<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<h3><%= Encode.forHtml((String) request.getAttribute("actionName")) %></h3>
<form method="post" action="/device/sharp_osa3/ui/controller/scanSettings.jsp">
<% // each setting's attribute prefix (ScanSettingsController) and the parameter that changes it
   String[][] settings = {{"duplexMode", "duplex"}, {"orientationMode", "orientation"}, {"paperSize", "paperSize"},
       {"fileType", "fileType"}, {"dpiMode", "dpi"}, {"colorMode", "colorMode"}};
   for (String[] setting : settings) {
     Object selected = request.getAttribute("selected-" + setting[0]); %>
<p><%= Encode.forHtml(String.valueOf(request.getAttribute(setting[0]))) %>:
<% for (int i = 1; request.getAttribute(setting[0] + i) != null; i++) {
     Object option = request.getAttribute(setting[0] + i); %>
<button type="submit" name="<%= setting[1] %>" value="<%= option %>"><%= option.equals(selected) ? "* " : "" %><%= Encode.forHtml(String.valueOf(request.getAttribute(setting[0] + i + ".displayName"))) %></button>
<% } %></p>
<% } %>
<input type="submit" name="scan" value="Scan"/> <input type="submit" name="back" value="Back"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
