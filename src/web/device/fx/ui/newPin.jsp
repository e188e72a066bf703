<%@ include file="head.jspf" %>
<p>Choose a new PIN.</p>
<form method="post" action="setpin">
<% if (it.get("cardNo") != null) { %><input type="hidden" name="cardNo" value="<%= h(it.get("cardNo")) %>">
<% } else { %><input type="hidden" name="idNumber" value="<%= h(it.get("idNumber")) %>">
<% } %>
<p>New PIN <input type="password" name="pin1"></p>
<p>Confirm PIN <input type="password" name="pin2"></p>
<p><input type="submit" value="OK"></p>
</form>
<p><a href="start">Back</a></p>
</body>
</html>
