<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Log in' method='post' action='/device/sharp_osa/ui/controller/loginchoice.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>Choose how to log in.</p>
<% if (request.getAttribute("show_idpin") != null) { %><input type='submit' name='idpin' value='ID number'/><% } %>
<% if (request.getAttribute("show_userpass") != null) { %><input type='submit' name='userpass' value='Username and password'/><% } %>
<% if (request.getAttribute("show_swipecard") != null) { %><input type='submit' name='swipecard' value='Card'/><% } %>
<input type='submit' name='back' value='Back'/>
</form>
</body>
</html>
