<%@ page contentType="text/html;charset=UTF-8" import="org.owasp.encoder.Encode" %>
<html>
<body>
<p><%= Encode.forHtml((String) request.getAttribute("message")) %></p>
</body>
</html>
