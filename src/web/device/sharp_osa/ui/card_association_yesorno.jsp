<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Unknown card' method='post' action='/device/sharp_osa/ui/controller/card_association_yesorno.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<p>This card is not known. Do you want to link it to your account?</p>
<input type='submit' name='yes' value='Yes'/>
<input type='submit' name='no' value='No'/>
</form>
</body>
</html>
