<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Sub-account code' method='post' action='/device/sharp_osa/ui/controller/accountselectionentersubpin.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>Sub-account code: <input type='text' name='pin'/></p>
<input type='submit' name='id_ok' value='OK'/>
<input type='submit' name='id_cancel' value='Cancel'/>
</form>
</body>
</html>
