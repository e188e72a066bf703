<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p><%= Encode.forHtml((String) request.getAttribute("message")) %></p>
<form method="post" action="/device/sharp_osa3/ui/controller/loginMessage.jsp"><input type="submit" value="OK"/></form>
</td>
<jsp:include page="footer.jsp"/>
