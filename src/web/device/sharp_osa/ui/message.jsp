<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Message' method='post' action='/device/sharp_osa/ui/controller/message.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<%-- MessageController.setupMessage sets the title and text; OK goes to the page it names. --%>
<% String title = (String) request.getAttribute("message_title"), text = (String) request.getAttribute("message_text"); %>
<h1><%= title == null ? "" : org.owasp.encoder.Encode.forHtml(title) %></h1>
<p><%= text == null ? "" : org.owasp.encoder.Encode.forHtml(text) %></p>
<input type='submit' name='id_ok' value='OK'/>
</form>
</body>
</html>
