<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p><%= Encode.forHtml((String) request.getAttribute("message")) %></p>
<form method="post" action="/device/sharp_osa3/ui/controller/loginUsername.jsp">
<p>Username: <input type="text" name="username" <%= request.getAttribute("istyle3") != null ? "istyle='3'" : "" %>/></p>
<p>Password: <input type="password" name="password"/></p>
<input type="submit" value="Log in"/> <input type="submit" name="back" value="Back"/>
</form>
<% if (request.getAttribute("swipeCard") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/loginUsername.jsp">Card: <input type="password" name="cardNo"/><input type="submit" value="OK"/></form>
<% } %>
</td>
<jsp:include page="footer.jsp"/>
