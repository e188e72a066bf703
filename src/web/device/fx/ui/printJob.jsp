<%@ include file="head.jspf" %>
<table>
<tr><td>Document</td><td><%= h(it.get("documentName")) %></td></tr>
<tr><td>User</td><td><%= h(it.get("printedByUser")) %></td></tr>
<tr><td>Pages</td><td><%= h(it.get("pages")) %></td></tr>
<tr><td>Time</td><td><%= h(it.get("time")) %></td></tr>
<tr><td>Client</td><td><%= h(it.get("clientMachine")) %></td></tr>
<% if (it.get("show_cost") != null) { %><tr><td>Cost</td><td><%= h(it.get("formattedCost")) %></td></tr>
<% } %></table>
<p><a href="releasejob?jobId=<%= u(it.get("printJobId")) %>">Print</a>
<a href="canceljob?jobId=<%= u(it.get("printJobId")) %>">Cancel job</a>
<a href="printrelease">Back</a></p>
</body>
</html>
