<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p><%= Encode.forHtml((String) request.getAttribute("message")) %></p>
<form method="post" action="/device/sharp_osa3/ui/controller/start.jsp">
<% if (request.getAttribute("username") != null) { %><input type="submit" name="userpass" value="Username and password"/><% } %>
<% if (request.getAttribute("idNumber") != null) { %><input type="submit" name="idpin" value="ID number"/><% } %>
<% if (request.getAttribute("autoLogin") != null) { %><input type="submit" name="autoLogin" value="Start"/><% } %>
<% if (request.getAttribute("guestAccess") != null) { %><input type="submit" name="guestAccess" value="<%= Encode.forHtmlAttribute((String) request.getAttribute("guestAccess")) %>"/><% } %>
</form>
<% if (request.getAttribute("swipeCard") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/start.jsp">Card: <input type="password" name="cardNo"/><input type="submit" value="OK"/></form>
<% } %>
</td>
<jsp:include page="footer.jsp"/>
