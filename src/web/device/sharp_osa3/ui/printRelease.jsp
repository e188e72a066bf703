<%@ page contentType="text/html;charset=UTF-8" import="biz.brarorex.pcng.ext.device.sharp3.controller.Messages" %>
<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<table id="jobs"></table>
<p id="nojobs" style="display:none"><%= Messages.getHtmlString(request, "PrintJobListController.no-jobs") %></p>
<script type="text/javascript">
  // the held jobs come from the release list of the REST API; each row releases or cancels its job
  var http = new XMLHttpRequest();
  http.open('GET', '/rpc/api/rest/internal/device/sharp_osa3/releasejoblist?page=0&pageSize=100', false);
  http.send('');
  var list = eval('(' + http.responseText + ')');
  var table = document.getElementById('jobs');
  if (!list.jobs || list.jobs.length == 0) {
    document.getElementById('nojobs').style.display = 'block';
  }
  for (var i = 0; list.jobs && i < list.jobs.length; i++) {
    var job = list.jobs[i];
    var row = table.insertRow(-1);
    row.insertCell(-1).appendChild(document.createTextNode(job.summary + ' (' + job.pages + ', ' + job.formattedCost + ')'));
    var actions = row.insertCell(-1);
    actions.innerHTML = '<a href="/device/sharp_osa3/ui/controller/printRelease.jsp?print_job=' + encodeURIComponent(job.printJobId) + '">Print</a> '
        + '<a href="/device/sharp_osa3/ui/controller/printRelease.jsp?cancel_job=' + encodeURIComponent(job.printJobId) + '">Cancel</a>';
  }
</script>
<form method="post" action="/device/sharp_osa3/ui/controller/printRelease.jsp">
<% if (request.getAttribute("release_all") != null) { %><input type="submit" name="release_all" value="Release all"/><% } %>
<% if (request.getAttribute("device_functions") != null) { %><input type="submit" name="device_functions" value="Device functions"/><% } %>
</form>
</td>
<jsp:include page="footer.jsp"/>
