<%@ include file="head.jspf" %>
<p>This card is not associated with a user. Enter your username and password to associate it with your account.</p>
<form method="post" action="associatecard">
<input type="hidden" name="cardNo" value="<%= h(it.get("cardNo")) %>">
<p>Username <input type="text" name="username"></p>
<p>Password <input type="password" name="password"></p>
<p><input type="submit" value="OK"></p>
</form>
<p><a href="<%= h(it.get("target")) %>">Cancel</a></p>
</body>
</html>
