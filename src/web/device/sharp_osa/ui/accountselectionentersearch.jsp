<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Search accounts' method='post' action='/device/sharp_osa/ui/controller/accountselectionentersearch.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>Account name: <input type='text' name='search_text'/></p>
<input type='submit' name='id_ok' value='Search'/>
<input type='submit' name='id_cancel' value='Cancel'/>
</form>
</body>
</html>
