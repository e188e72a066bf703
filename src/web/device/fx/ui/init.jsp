<%@ include file="head.jspf" %>
<p><%= Message.getHtmlString((String) it.get("messageKey"), (String[]) it.get("messageParams")) %></p>
<p><a href="init">Try again</a></p>
</body>
</html>
