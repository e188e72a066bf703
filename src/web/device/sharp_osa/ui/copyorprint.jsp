<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Copy or print' method='post' action='/device/sharp_osa/ui/controller/copyorprint.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<input type='submit' name='copy' value='Copy, scan or fax'/>
<input type='submit' name='print' value='Release print jobs'/>
<input type='submit' name='logout' value='Log out'/>
</form>
</body>
</html>
