<%@ include file="head.jspf" %>
<p>User: <%= h(it.get("username")) %></p>
<p>Account: <%= h(it.get("account")) %></p>
<%-- The user's session for the device's login plug-in (its credential "userSession", aip.login.LoginModule). --%>
<form id="deviceAccess"><input type="hidden" name="userSession" value="<%= h(it.get("sessionInfo")) %>"></form>
</body>
</html>
