<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Log in with your ID number' method='post' action='/device/sharp_osa/ui/controller/loginidpin.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>ID number: <input type="${requestScope.mask_id ? 'password' : 'text'}" name='id'/></p>
<% if (request.getAttribute("show_pin") != null) { %><p>PIN: <input type='password' name='pin'/></p><% } %>
<input type='submit' name='id_ok' value='Log in'/>
<input type='submit' name='back' value='Back'/>
</form>
</body>
</html>
