<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<% if (request.getAttribute("pages") != null) { %><p>Pages scanned: <%= request.getAttribute("pages") %></p><% } %>
<form method="post" action="/device/sharp_osa3/ui/controller/scanPrompt.jsp">
<input type="submit" name="next" value="Scan more"/> <input type="submit" name="send" value="Send"/>
<input type="submit" name="cancel" value="Cancel"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
