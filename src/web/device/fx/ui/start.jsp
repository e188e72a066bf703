<%@ include file="head.jspf" %>
<p style="white-space: pre-line"><%= h(it.get("message")) %></p>
<% if (it.get("autoLogin") != null) { %>
<form method="post" action="login"><input type="hidden" name="autoLogin" value="Y"><input type="submit" value="Start"></form>
<% } %>
<% if (it.get("username") != null) { %><p><a href="loginusername?fromSelection=Y">Username and password</a></p>
<% } %>
<% if (it.get("idNumber") != null) { %><p><a href="loginidnumber?fromSelection=Y">ID number</a></p>
<% } %>
</body>
</html>
