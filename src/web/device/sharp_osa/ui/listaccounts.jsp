<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.papercut.server.lang.ext.device.SharedAccount, org.owasp.encoder.Encode" %>
<html>
<body>
<form class='osa_list' title='Accounts' method='post' action='/device/sharp_osa/ui/controller/listaccounts.jsp'>
<%@ include file="/WEB-INF/device/sharp_osa/deviceFields.jspf" %>
<ul title='<%= Encode.forHtmlAttribute((String) request.getAttribute("title_text")) %>'>
<% for (SharedAccount account : (List<SharedAccount>) request.getAttribute("accounts_list")) { %>
<li><button type='submit' name='account_id' value='<%= account.getAccountId() %>'><%= Encode.forHtml(account.getAccountFullName()) %></button></li>
<% } %>
</ul>
<% if (request.getAttribute("previous_offset") != null) { %><button type='submit' name='previous_offset' value='${requestScope.previous_offset}'>Previous</button><% } %>
<% if (request.getAttribute("next_offset") != null) { %><button type='submit' name='next_offset' value='${requestScope.next_offset}'>Next</button><% } %>
<input type='submit' name='back' value='Back'/>
</form>
</body>
</html>
