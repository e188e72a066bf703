<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<form method="post" action="/device/sharp_osa3/ui/controller/newPin.jsp">
<p>New PIN: <input type="password" name="pin1" <%= request.getAttribute("pinInputStyle") %>/></p>
<p>Confirm PIN: <input type="password" name="pin2" <%= request.getAttribute("pinInputStyle") %>/></p>
<input type="submit" value="OK"/> <input type="submit" name="back" value="Back"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
