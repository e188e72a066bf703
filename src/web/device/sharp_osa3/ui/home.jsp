<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p><%= Encode.forHtml((String) request.getAttribute("user_name")) %></p>
<p><%= request.getAttribute("status_message") %>
<% if (request.getAttribute("status_jobs") != null) { %> <%= request.getAttribute("status_jobs") %> (<%= request.getAttribute("status_pages") %> pages)<% } %></p>
<form method="post" action="/device/sharp_osa3/ui/controller/home.jsp">
<input type="submit" name="use_device" value="Use the device"/>
<% if (request.getAttribute("print_release") != null) { %><input type="submit" name="print_release" value="Print release"/><% } %>
<% if (request.getAttribute("scanning") != null) { %><input type="submit" name="scanning" value="Scan"/><% } %>
<% if (request.getAttribute("release_all") != null) { %><input type="submit" name="release_all" value="Release all"/><% } %>
</form>
</td>
<jsp:include page="footer.jsp"/>
