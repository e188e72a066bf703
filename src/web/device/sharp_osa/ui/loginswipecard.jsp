<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<form class='osa_message' title='Swipe your card' method='post' action='/device/sharp_osa/ui/controller/loginswipecard.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<% String message = (String) request.getAttribute("message"); %>
<p><%= message == null ? "Swipe your card or enter its number." : org.owasp.encoder.Encode.forHtml(message) %></p>
<p>Card number: <input type='password' name='swipecard_input'/></p>
<input type='submit' name='id_ok' value='OK'/>
<%-- Leaving this screen goes back to the start; a panel that starts with the card offers the other logins there. --%>
<input type='submit' name='id_cancel' value="${requestScope['start-with-card'] ? 'Other login' : 'Back'}"/>
</form>
</body>
</html>
