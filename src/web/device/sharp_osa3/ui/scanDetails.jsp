<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<h3><%= Encode.forHtml((String) request.getAttribute("titleText")) %></h3>
<form method="post" action="/device/sharp_osa3/ui/controller/scanDetails.jsp">
<% Object fields = request.getAttribute("numFields");
   for (int i = 1; fields != null && i <= (Integer) fields; i++) { %>
<p><%= Encode.forHtml((String) request.getAttribute("fieldLabel" + i)) %>:
<% if (request.getAttribute("fieldEditable" + i) != null) {
     String value = (String) request.getAttribute("fieldValue" + i); %>
<input type="text" name="fieldName<%= i %>" value="<%= value == null ? "" : Encode.forHtmlAttribute(value) %>"/>
<% } else { %><%= request.getAttribute("fieldValue" + i) %><% } %></p>
<% } %>
<p><%= request.getAttribute("simplexDuplex") %>, <%= request.getAttribute("colorMode") %>, <%= request.getAttribute("fileType") %>,
<%= request.getAttribute("dpi") %>, <%= request.getAttribute("orientation") %><% if (request.getAttribute("paperSize") != null) { %>, <%= request.getAttribute("paperSize") %><% } %></p>
<button type="submit" name="submitType" value="settings">Settings</button>
<button type="submit" name="submitType" value="scan">Scan</button>
<input type="submit" name="back" value="Back"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
