<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Choose an account' method='post' action='/device/sharp_osa/ui/controller/accountselectionpinonly.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<input type='submit' name='pin' value='Enter account code'/>
<input type='submit' name='personal' value='Personal account'/>
<input type='submit' name='logout' value='Log out'/>
</form>
</body>
</html>
