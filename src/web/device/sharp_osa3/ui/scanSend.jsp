<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p>Sending...</p>
<script type="text/javascript">
  // finishes the scan job while this page stays; the server then sends the device on
  var http = new XMLHttpRequest();
  http.open('GET', '/device/sharp_osa3/ui/controller/scanSend.jsp?<%= request.getAttribute("submitType") %>=', true);
  http.send('');
</script>
</td>
<jsp:include page="footer.jsp"/>
