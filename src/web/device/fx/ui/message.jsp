<%@ include file="head.jspf" %>
<p style="white-space: pre-line"><%= h(it.get("message")) %></p>
<p><a href="<%= it.get("target") == null ? "start" : h(it.get("target")) %>">OK</a></p>
</body>
</html>
