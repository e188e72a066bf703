<%@ include file="head.jspf" %>
<p><%= h(it.get("message")) %></p>
<form method="post" action="login">
<p>ID <input type="<%= it.get("maskId") != null ? "password" : "text" %>" name="idNumber"></p>
<% if (it.get("pin") != null) { %><p>PIN <input type="password" name="pin"></p>
<% } %>
<p><input type="submit" value="Log in"></p>
</form>
<p><a href="start">Back</a></p>
</body>
</html>
