<%@ include file="head.jspf" %>
<p><%= h(it.get("message")) %></p>
<form method="post" action="login">
<p>Username <input type="text" name="username"></p>
<p>Password <input type="password" name="password"></p>
<p><input type="submit" value="Log in"></p>
</form>
<p><a href="start">Back</a></p>
</body>
</html>
