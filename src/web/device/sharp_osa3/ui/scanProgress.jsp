<jsp:include page="controller/header.jsp"><jsp:param name="target" value="header.jsp"/></jsp:include>
<td>
<p>Scanning...</p>
<input type="button" value="Cancel" onclick="send('cancel')"/>
<script type="text/javascript">
  // the scan runs while this page stays; the server then sends the device to the scan prompt
  function send(parameter) {
    var http = new XMLHttpRequest();
    http.open('GET', '/device/sharp_osa3/ui/controller/scanProgress.jsp?' + parameter + '=', true);
    http.send('');
  }
  send('scan');
</script>
</td>
<jsp:include page="footer.jsp"/>
