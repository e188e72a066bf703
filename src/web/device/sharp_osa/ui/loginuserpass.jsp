<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Log in' method='post' action='/device/sharp_osa/ui/controller/loginuserpass.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>Username: <input type='text' name='id_username'/></p>
<p>Password: <input type='password' name='id_password'/></p>
<input type='submit' name='id_ok' value='Log in'/>
<input type='submit' name='back' value='Back'/>
</form>
</body>
</html>
