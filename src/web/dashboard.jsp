<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map, org.owasp.encoder.Encode" %><%--
  Environmental dashboard (EnvironmentalDashboardController.getDashboard): the user's and the organisation's
  printing and its environmental impact; an empty username shows the organisation only.
--%><% Map<?, ?> it = (Map<?, ?>) request.getAttribute("it");
String username = String.valueOf(it.get("username"));
String[] myWeeks = String.valueOf(it.get("myWeeklySheetsJSON")).replaceAll("[\\[\\] ]", "").split(",");
String[] orgWeeks = String.valueOf(it.get("orgWeeklySheetsAvgJSON")).replaceAll("[\\[\\] ]", "").split(","); %>
<!DOCTYPE html>
<html lang="${it.tileLocale}">
<head><title>Environmental Impact</title></head>
<body>
<h1>Environmental Impact</h1>
<p>${it.today}</p>
<% if (!username.isEmpty()) { %>
<h2 id="user"><%= Encode.forHtml(username) %></h2>
<table>
  <tr><th>Sheets this week</th><td id="mySheetsWeek">${it.mySheetsWeek}</td></tr>
  <tr><th>Sheets this month</th><td id="mySheetsMonth">${it.mySheetsMonth}</td></tr>
  <tr><th>Cost this month</th><td id="myCostsMonth">${it.myCostsMonth}</td></tr>
  <tr><th>Trees</th><td>${it.myTrees}</td></tr>
  <tr><th>Carbon dioxide</th><td>${it.myCo2Grams}</td></tr>
  <tr><th>Energy</th><td>${it.myBulbHours}</td></tr>
</table>
<p>Since ${it.mySinceDate}</p>
<% } %>
<h2>Organisation</h2>
<table>
  <tr><th>Trees</th><td>${it.orgTrees}</td></tr>
  <tr><th>Carbon dioxide</th><td>${it.orgCo2Grams}</td></tr>
  <tr><th>Energy</th><td>${it.orgBulbHours}</td></tr>
</table>
<p>Since ${it.orgSinceDate}</p>
<% if (it.get("eraserSavingsText") != null) { %>
<p>${it.eraserInfoText1} ${it.orgErasedSheets} ${it.eraserInfoText2} ${it.eraserSavingsText}</p>
<% } %>
<h2>Sheets in the last 4 weeks, oldest first</h2>
<table>
  <% if (!username.isEmpty()) { %><tr><th>Mine</th><% for (String s : myWeeks) { %><td><%= s %></td><% } %></tr><% } %>
  <tr><th>Average user</th><% for (String s : orgWeeks) { %><td><%= s %></td><% } %></tr>
</table>
<% if (Boolean.TRUE.equals(it.get("footerDisplay"))) { %>
<p><a href="${it.footerUrl}">${it.footerName}</a></p>
<% } %>
</body>
</html>
