<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, org.owasp.encoder.Encode" %><%--
  HP FutureSmart account selection (HPFutureSmartController.getAccountSelectionScreen), opened by the device's
  account selection button: the user's shared accounts come from api/shared-accounts (a search finds one by PIN
  or name), the choice is posted to api/select-account (no account id: the personal account).
--%><%@ include file="/WEB-INF/hp-futuresmart.jspf" %><%
boolean fromList = Boolean.TRUE.equals(it.get("canChargeSharedAccountFromList"));
boolean withPin = Boolean.TRUE.equals(it.get("canChargeSharedAccountWithPIN"));
Object selected = it.get("selectedAccount"); %>
<!DOCTYPE html>
<html>
<head><title>Account selection</title></head>
<body>
<h1>Account selection</h1>
<p>User: <span id="username"><%= Encode.forHtml(username) %></span></p>
<% if (Boolean.TRUE.equals(it.get("showUserBalance"))) { %>
<p>Balance: <span id="balance"><%= Encode.forHtml(String.valueOf(it.get("userBalanceFormatted"))) %></span></p>
<% } %>
<% if (fromList || withPin) { %>
<form id="search" method="get" action="api/shared-accounts">
  <input type="hidden" name="deviceId" value="<%= Encode.forHtmlAttribute(deviceId) %>">
  <input type="hidden" name="username" value="<%= Encode.forHtmlAttribute(username) %>">
  <input type="text" name="search" value="">
  <input type="submit" value="<%= withPin ? (fromList ? "Find by PIN or name" : "Find by PIN") : "Find" %>">
</form>
<% } %>
<form id="select" method="post" action="api/select-account">
  <input type="hidden" name="deviceId" value="<%= Encode.forHtmlAttribute(deviceId) %>">
  <input type="hidden" name="username" value="<%= Encode.forHtmlAttribute(username) %>">
<% if (Boolean.TRUE.equals(it.get("canChargePersonalAccount"))) { %>
  <p><label><input type="radio" name="accountId" value=""<%= selected == null ? " checked" : "" %>> Personal account</label></p>
<% } %>
  <div id="accounts" data-selected="<%= selected == null ? "" : selected %>"
       data-default="<%= Encode.forHtmlAttribute(String.valueOf(it.get("defaultSharedAccount"))) %>"
       data-pins="${it.accountPINsVisible}" data-list="<%= fromList %>"></div>
  <input type="submit" value="Select">
</form>
<script>
var list = document.getElementById('accounts'), search = document.getElementById('search');
var defaultAccount = JSON.parse(list.dataset.default);
function show(accounts) {
  list.textContent = '';
  accounts.forEach(function (a) {
    var p = document.createElement('p'), label = document.createElement('label'), radio = document.createElement('input');
    radio.type = 'radio';
    radio.name = 'accountId';
    radio.value = a.id;
    radio.checked = list.dataset.selected ? String(a.id) === list.dataset.selected
        : (defaultAccount !== null && a.id === defaultAccount.id);
    label.appendChild(radio);
    label.appendChild(document.createTextNode(' ' + a.truncatedName
        + (list.dataset.pins === 'true' && a.pin ? ' (' + a.pin + ')' : '')));
    p.appendChild(label);
    list.appendChild(p);
  });
}
function find() {
  fetch(search.action + '?' + new URLSearchParams(new FormData(search))).then(function (r) { return r.json(); }).then(show);
  return false;
}
if (defaultAccount !== null) {
  show([defaultAccount]);
}
if (search) {
  search.onsubmit = find;
}
if (list.dataset.list === 'true') {
  find();
}
document.getElementById('select').onsubmit = function () {
  fetch(this.action, {method: 'POST', body: new URLSearchParams(new FormData(this))}).then(function () { window.close(); });
  return false;
};
</script>
</body>
</html>
