<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p>The scan is complete.</p>
<form method="post" action="/device/sharp_osa3/ui/controller/scanComplete.jsp"><input type="submit" name="native" value="Device functions"/></form>
<% if (request.getAttribute("home") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/home.jsp"><input type="submit" name="home" value="Home"/></form>
<% } %>
</td>
<jsp:include page="footer.jsp"/>
