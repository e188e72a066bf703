<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<% if (request.getAttribute("account") != null) { %>
<p>Account: <%= Encode.forHtml((String) request.getAttribute("account")) %>, balance: <%= Encode.forHtml((String) request.getAttribute("balance")) %></p>
<% } %>
<form method="post" action="/device/sharp_osa3/ui/controller/scanActions.jsp">
<% int numActions = (Integer) request.getAttribute("numActions");
   for (int i = 1; i <= numActions; i++) { %>
<p><button type="submit" name="actionId" value="<%= request.getAttribute("actionId" + i) %>">
<% if (request.getAttribute("actionIcon" + i) != null) { %><img src="<%= request.getAttribute("actionIcon" + i) %>" alt=""/><% } %>
<%= Encode.forHtml((String) request.getAttribute("actionLabel" + i)) %></button></p>
<% } %>
<% if (request.getAttribute("pageNo") != null) { %>
<p><% if (request.getAttribute("pagePrevious") != null) { %><button type="submit" name="page" value="<%= request.getAttribute("pagePrevious") %>">&lt;</button><% } %>
<%= request.getAttribute("pageNo") %>/<%= request.getAttribute("pageTotal") %>
<% if (request.getAttribute("pageNext") != null) { %><button type="submit" name="page" value="<%= request.getAttribute("pageNext") %>">&gt;</button><% } %></p>
<% } %>
</form>
<% if (request.getAttribute("showHome") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/home.jsp"><input type="submit" name="home" value="Home"/></form>
<% } %>
</td>
<jsp:include page="footer.jsp"/>
