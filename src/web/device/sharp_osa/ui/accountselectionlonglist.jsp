<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Choose an account' method='post' action='/device/sharp_osa/ui/controller/accountselectionlonglist.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<input type='submit' name='list' value='List all accounts'/>
<input type='submit' name='search' value='Search accounts'/>
<% if (request.getAttribute("show_personal") != null) { %><input type='submit' name='personal' value='Personal account'/><% } %>
<% if (request.getAttribute("show_pin") != null) { %><input type='submit' name='pin' value='Enter account code'/><% } %>
<input type='submit' name='logout' value='Log out'/>
</form>
</body>
</html>
