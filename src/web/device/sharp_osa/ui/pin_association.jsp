<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='New PIN' method='post' action='/device/sharp_osa/ui/controller/pin_association.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>New PIN: <input type='password' name='id_text_1'/></p>
<input type='submit' name='id_ok' value='OK'/>
<input type='submit' name='id_cancel' value='Cancel'/>
</form>
</body>
</html>
