<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p>This card is not known yet: log in to link it to your account.</p>
<form method="post" action="/device/sharp_osa3/ui/controller/cardAssociation.jsp">
<p>Username: <input type="text" name="username"/></p>
<p>Password: <input type="password" name="password"/></p>
<input type="submit" value="OK"/> <input type="submit" name="back" value="Back"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
