<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<% String title = (String) request.getAttribute("title"); if (title != null && !title.isEmpty()) { %><h3><%= Encode.forHtml(title) %></h3><% } %>
<% String message = (String) request.getAttribute("message"); if (message != null) { %><p><%= Encode.forHtml(message) %></p><% } %>
<form method="post" action="/device/sharp_osa3/ui/controller/message.jsp"><input type="submit" value="OK"/></form>
<% if (request.getAttribute("showLogout") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/index.jsp"><input type="submit" value="Log out"/></form>
<% } %>
</td>
<jsp:include page="footer.jsp"/>
