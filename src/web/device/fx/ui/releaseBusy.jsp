<%@ include file="head.jspf" %>
<p style="white-space: pre-line"><%= h(it.get("message")) %></p>
<p><a href="<%= h(it.get("target")) %>?busyok=Y<% if (it.get("jobId") != null) { %>&amp;jobId=<%= u(it.get("jobId")) %><% } %>">Print</a></p>
<p><a href="printrelease">Cancel</a></p>
</body>
</html>
