<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Enter your PIN' method='post' action='/device/sharp_osa/ui/controller/loginswipecardpin.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>PIN: <input type='password' name='swipecardpin_input'/></p>
<input type='submit' name='id_ok' value='OK'/>
<input type='submit' name='id_cancel' value='Cancel'/>
</form>
</body>
</html>
