<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/><jsp:param name="titleKey" value="${requestScope.page_title}"/></jsp:include>
<td>
<p>User: <%= Encode.forHtml((String) request.getAttribute("username")) %></p>
<p>Account: <%= Encode.forHtml((String) request.getAttribute("account")) %></p>
<p>Balance: <%= Encode.forHtml((String) request.getAttribute("balance")) %></p>
<form method="post" action="/device/sharp_osa3/ui/controller/accountConfirmation.jsp"><input type="submit" value="OK"/></form>
</td>
<jsp:include page="footer.jsp"/>
