<%@ page contentType="text/html;charset=UTF-8" import="biz.brarorex.pcng.ext.device.sharp3.controller.LookAndFeel,biz.brarorex.pcng.ext.device.sharp3.controller.Messages,org.owasp.encoder.Encode" %><%
    // Included by the panel pages through the front controller (HeaderController sets the attributes): the
    // parameter titleKey names the title's message, showLogout (any value) adds the logout button.
    LookAndFeel lookAndFeel = (LookAndFeel) request.getAttribute("lookAndFeel");
    String titleKey = request.getParameter("titleKey");
    String title = titleKey == null || titleKey.isEmpty() ? "" : Messages.getHtmlString(request, titleKey);
    String color = lookAndFeel.getHeaderColor();
    String textColor = lookAndFeel.getHeaderTextColor();
    String style = (color == null || "DEFAULT".equals(color) ? "" : "background-color:" + color + ";")
            + (textColor == null || "DEFAULT".equals(textColor) ? "" : "color:" + textColor + ";");
    Object width = request.getAttribute("screenWidth");
%><html>
<head><title><%= title %></title></head>
<body>
<% if (width == null) { %>
<script type="text/javascript">
  var http = new XMLHttpRequest();
  http.open('GET', '/rpc/api/rest/internal/device/sharp_osa3/setscreendimensions?width=' + document.documentElement.clientWidth
      + '&height=' + document.documentElement.clientHeight, true);
  http.send('');
</script>
<% } %>
<table style="width:<%= width == null ? "100%" : width + "px" %>">
<tr><td style="<%= Encode.forHtmlAttribute(style) %>">
<% if (lookAndFeel.isCustomLogo()) { %><img src="<%= lookAndFeel.getCustomLogoPath() %>" alt=""/><% } %>
<b><%= title %></b>
<% if (request.getParameter("showLogout") != null) { %>
<form method="post" action="/device/sharp_osa3/ui/controller/index.jsp"><input type="submit" value="Log out"/></form>
<% } %>
</td></tr>
<tr>
