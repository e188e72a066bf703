<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Account' method='post' action='/device/sharp_osa/ui/controller/enabledevice.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<%-- The controller writes these lines as markup (indents as &nbsp;), as the start screen's lines. --%>
<% for (int i = 0; i < 5; i++) { %>
<p><%= request.getAttribute("enable_device_msg_line" + i) %></p>
<% } %>
<input type='submit' name='id_ok' value='Start'/>
</form>
</body>
</html>
