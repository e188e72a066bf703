<%@ include file="head.jspf" %>
<p>Enter your PIN.</p>
<form method="post" action="login">
<% if (it.get("cardNo") != null) { %><input type="hidden" name="cardNo" value="<%= h(it.get("cardNo")) %>">
<% } else { %><input type="hidden" name="idNumber" value="<%= h(it.get("idNumber")) %>">
<% } %>
<p>PIN <input type="password" name="pin"></p>
<p><input type="submit" value="Log in"></p>
</form>
<p><a href="start">Back</a></p>
</body>
</html>
