<%@ include file="head.jspf" %>
<p>Account: <%= h(it.get("account_name")) %></p>
<form action="setaccountdetails">
<input type="hidden" name="id" value="<%= h(it.get("account_id")) %>">
<% if (is(it.get("show_comment"))) { %><p>Comment <input type="text" name="comment"<%= is(it.get("comment_required")) ? " required" : "" %>></p>
<% } %>
<% if (is(it.get("show_invoice"))) { %><p>Invoice <select name="invoiced"><option value="true"<%= is(it.get("invoice")) ? " selected" : "" %>>Yes</option><option value="false"<%= is(it.get("invoice")) ? "" : " selected" %>>No</option></select></p>
<% } %>
<p><input type="submit" value="OK"></p>
</form>
<p><a href="<%= h(it.get("backTarget")) %>">Back</a></p>
</body>
</html>
