<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<% if (request.getAttribute("comment_required_warning") != null) { %><p style="color:red"><%= Encode.forHtml((String) request.getAttribute("comment_required_warning")) %></p><% } %>
<form method="post" action="/device/sharp_osa3/ui/controller/accountDetails.jsp">
<% if (request.getAttribute("show_invoice") != null) { %>
<p><input type="checkbox" name="invoice" value="on"<%= request.getAttribute("invoice") != null ? " checked" : "" %>/> Invoice</p>
<% } %>
<% if (request.getAttribute("show_comment") != null) { %><p>Comment: <input type="text" name="comment"/></p><% } %>
<input type="submit" value="OK"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
