<%@ include file="head.jspf" %>
<p>Held print jobs</p>
<ul id="jobs"></ul>
<p><a href="#" onclick="return load(page - 1)">Previous</a> <span id="pages"></span> <a href="#" onclick="return load(page + 1)">Next</a></p>
<% if (is(it.get("show_release_all"))) { %><p><a href="releaseall">Print all</a></p>
<% } %>
<% if (is(it.get("use_copier"))) { %><p><a href="usecopier">Use the copier</a></p>
<% } %>
<% if (it.get("in_app") == null) { %><p><a href="start">Log out</a></p>
<% } %>
<script>
// Lists the held jobs a page at a time from releasejoblist, each with its print and cancel link.
var page = 0, showCost = <%= is(it.get("show_cost")) %>;
function link(href, text) {
  var a = document.createElement('a');
  a.href = href;
  a.appendChild(document.createTextNode(text));
  return a;
}
function load(p) {
  var r = new XMLHttpRequest();
  r.open('GET', 'releasejoblist?pageSize=10&page=' + Math.max(0, p));
  r.onload = function () {
    var answer = JSON.parse(r.responseText), ul = document.getElementById('jobs');
    ul.innerHTML = '';
    for (var i = 0; i < answer.jobs.length; i++) {
      var job = answer.jobs[i], id = encodeURIComponent(job.printJobId), li = document.createElement('li');
      li.appendChild(link('printjob?jobId=' + id, job.summary + (showCost ? ' ' + job.formattedCost : '')));
      li.appendChild(document.createTextNode(' '));
      li.appendChild(link('releasejob?jobId=' + id, 'Print'));
      li.appendChild(document.createTextNode(' '));
      li.appendChild(link('canceljob?jobId=' + id, 'Cancel job'));
      ul.appendChild(li);
    }
    page = answer.page;
    document.getElementById('pages').textContent = (answer.page + 1) + ' / ' + answer.pages;
  };
  r.send();
  return false;
}
load(0);
</script>
</body>
</html>
