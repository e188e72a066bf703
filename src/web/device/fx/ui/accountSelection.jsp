<%@ include file="head.jspf" %>
<p>Choose the account to charge.</p>
<p><% if (it.get("list") != null) { %><a href="#" onclick="return show('list')">Accounts</a> <% } %>
<% if (it.get("search") != null) { %><a href="#" onclick="return show('search')">Search</a> <% } %>
<% if (it.get("code") != null) { %><a href="#" onclick="return show('code')">Code</a><% } %></p>
<form id="search" onsubmit="return load('&amp;searchtext=' + encodeURIComponent(this.searchtext.value), 0)">
<input type="text" name="searchtext"> <input type="submit" value="Search">
</form>
<form id="code" onsubmit="return byCode(this.code.value)">
Code <input type="text" name="code"> <input type="submit" value="OK"> <span id="codeMessage"></span>
</form>
<div id="list">
<ul id="accounts"></ul>
<p><a href="#" onclick="return load(query, page - 1)">Previous</a> <span id="pages"></span> <a href="#" onclick="return load(query, page + 1)">Next</a></p>
</div>
<% if (it.get("backTarget") != null && !"".equals(it.get("backTarget"))) { %><p><a href="<%= h(it.get("backTarget")) %>">Back</a></p>
<% } %>
<script>
// The tabs the controller allows: the account list and the search both list from accountlist; a
// code is looked up with accountbycode. An account is chosen with selectaccount?id=...
var tabs = [<%= it.get("list") != null ? "'list'," : "" %><%= it.get("search") != null ? "'search'," : "" %><%= it.get("code") != null ? "'code'" : "" %>];
var personal = '<%= Encode.forJavaScript(Message.getString("AccountPrompt.personalAccount")) %>';
var query = '', page = 0;
function show(tab) {
  document.getElementById('search').style.display = tab == 'search' ? '' : 'none';
  document.getElementById('code').style.display = tab == 'code' ? '' : 'none';
  document.getElementById('list').style.display = tab == 'code' ? 'none' : '';
  if (tab == 'list') {
    load('', 0);
  }
  return false;
}
function load(q, p) {
  var r = new XMLHttpRequest();
  r.open('GET', 'accountlist?pageSize=10&page=' + Math.max(0, p) + q);
  r.onload = function () {
    var answer = JSON.parse(r.responseText), ul = document.getElementById('accounts');
    ul.innerHTML = '';
    for (var i = 0; i < answer.accounts.length; i++) {
      var account = answer.accounts[i], li = document.createElement('li'), a = document.createElement('a');
      a.appendChild(document.createTextNode(account ? account.fullAccountName : personal));
      if (!account || account.enabled) {
        a.href = account ? 'selectaccount?id=' + account.sharedAccountId : 'selectaccount';
      }
      li.appendChild(a);
      ul.appendChild(li);
    }
    query = q;
    page = answer.page;
    document.getElementById('pages').textContent = (answer.page + 1) + ' / ' + answer.pages;
  };
  r.send();
  return false;
}
function byCode(code) {
  var r = new XMLHttpRequest();
  r.open('GET', 'accountbycode?code=' + encodeURIComponent(code));
  r.onload = function () {
    if (r.responseText) {
      location.href = 'selectaccount?id=' + r.responseText;
    } else {
      document.getElementById('codeMessage').textContent = 'Unknown code';
    }
  };
  r.send();
  return false;
}
var first = '<%= Encode.forJavaScript(String.valueOf(it.get("default_tab"))) %>';
show(tabs.indexOf(first) >= 0 ? first : tabs[0]);
</script>
</body>
</html>
