<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p><%= Encode.forHtml((String) request.getAttribute("message")) %></p>
<form method="post" action="/device/sharp_osa3/ui/controller/loginIdNumber.jsp">
<p>ID number: <input name="idNumber" <%= request.getAttribute("idInputType") %> <%= request.getAttribute("idInputStyle") %>/></p>
<% if (request.getAttribute("show_pin") != null) { %>
<p>PIN: <input type="password" name="pin" <%= request.getAttribute("pinInputStyle") %>/></p>
<% } %>
<input type="submit" value="Log in"/> <input type="submit" name="back" value="Back"/>
</form>
<% if (request.getAttribute("swipeCard") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/loginIdNumber.jsp">Card: <input type="password" name="cardNo"/><input type="submit" value="OK"/></form>
<% } %>
</td>
<jsp:include page="footer.jsp"/>
