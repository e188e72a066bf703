<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Password' method='post' action='/device/sharp_osa/ui/controller/card_association_password.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>Password: <input type='password' name='id_text_1'/></p>
<input type='submit' name='id_ok' value='OK'/>
<input type='submit' name='id_cancel' value='Cancel'/>
</form>
</body>
</html>
