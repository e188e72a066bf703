<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.papercut.server.lang.ext.device.SharedAccount, org.owasp.encoder.Encode" %>
<html>
<body>
<form class='osa_list' title='Choose an account' method='post' action='/device/sharp_osa/ui/controller/accountselectionshortlist.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<ul title='Accounts'>
<% for (SharedAccount account : (List<SharedAccount>) request.getAttribute("all_accounts")) { %>
<li><button type='submit' name='account_id' value='<%= account.getAccountId() %>'><%= Encode.forHtml(account.getAccountFullName()) %></button></li>
<% } %>
</ul>
<% if (request.getAttribute("show_personal") != null) { %><input type='submit' name='personal' value='Personal account'/><% } %>
<% if (request.getAttribute("show_pin") != null) { %><input type='submit' name='pin' value='Enter account code'/><% } %>
<input type='submit' name='logout' value='Log out'/>
</form>
</body>
</html>
