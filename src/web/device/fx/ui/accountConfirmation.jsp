<%@ include file="head.jspf" %>
<p>User: <%= h(it.get("username")) %></p>
<p>Account: <%= h(it.get("account")) %></p>
<p>Balance: <%= h(it.get("balance")) %></p>
<% if (it.get("sessionInfo") != null) { %><%-- The user's session for the device's login plug-in (its credential "userSession", aip.login.LoginModule). --%>
<form id="deviceAccess"><input type="hidden" name="userSession" value="<%= h(it.get("sessionInfo")) %>"></form>
<% } %>
<% if (is(it.get("showLogout"))) { %><p><a href="start">Log out</a></p>
<% } %>
</body>
</html>
