<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p>Enter the username and password to keep for your scans.</p>
<form method="post" action="/device/sharp_osa3/ui/controller/cacheCredentials.jsp">
<p>Username: <input type="text" name="username"/></p>
<p>Password: <input type="password" name="password"/></p>
<input type="submit" value="OK"/> <input type="submit" name="skip" value="Skip"/>
</form>
</td>
<jsp:include page="footer.jsp"/>
