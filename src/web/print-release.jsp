<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, org.owasp.encoder.Encode" %><%--
  HP FutureSmart print release (HPFutureSmartController.getPrintReleaseScreen), opened by the device's print
  release button: the user's held jobs come from api/held-print-jobs; the ticked ones (jobIds[]) are posted to
  api/held-print-jobs/release or api/held-print-jobs/cancel.
--%><%@ include file="/WEB-INF/hp-futuresmart.jspf" %>
<!DOCTYPE html>
<html>
<head><title>Print release</title></head>
<body>
<h1>Print release</h1>
<p>User: <span id="username"><%= Encode.forHtml(username) %></span></p>
<% if (Boolean.TRUE.equals(it.get("showUserBalance"))) { %>
<p>Balance: <span id="balance"><%= Encode.forHtml(String.valueOf(it.get("userBalanceFormatted"))) %></span></p>
<% } %>
<form id="jobs" method="post" action="api/held-print-jobs/release">
  <input type="hidden" name="deviceId" value="<%= Encode.forHtmlAttribute(deviceId) %>">
  <input type="hidden" name="username" value="<%= Encode.forHtmlAttribute(username) %>">
  <table>
    <thead><tr><th></th><th>Document</th><th>Printer</th><th>Time</th><th>Pages</th><th>Cost</th></tr></thead>
    <tbody id="list"></tbody>
  </table>
  <input type="submit" value="Print">
  <input type="submit" value="Cancel jobs" formaction="api/held-print-jobs/cancel">
</form>
<p id="status"></p>
<script>
var form = document.getElementById('jobs'), list = document.getElementById('list');
function load() {
  var query = new URLSearchParams({deviceId: form.deviceId.value, username: form.username.value});
  fetch('api/held-print-jobs?' + query).then(function (r) { return r.json(); }).then(function (jobs) {
    list.textContent = '';
    jobs.forEach(function (job) {
      var row = list.insertRow(), box = document.createElement('input');
      box.type = 'checkbox';
      box.name = 'jobIds[]';
      box.value = job.id;
      row.insertCell().appendChild(box);
      [job.documentName, job.printerName, job.formattedTime, job.formattedPages, job.formattedCost].forEach(function (text) {
        row.insertCell().textContent = text;
      });
    });
  });
}
form.onsubmit = function (event) {
  var url = event.submitter ? event.submitter.formAction : form.action;
  fetch(url, {method: 'POST', body: new URLSearchParams(new FormData(form))}).then(function (r) {
    return r.text();
  }).then(function (text) {
    var result = text ? JSON.parse(text) : null;
    document.getElementById('status').textContent = result === null ? ''
        : result.statusMessage || result.numJobsReleased + ' job(s) released';
    load();
  });
  return false;
};
load();
</script>
</body>
</html>
