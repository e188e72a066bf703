<%-- The server sends the device here (SoapOutbound.showURLScreen) with the page's parameters --%>
<jsp:forward page="/device/sharp_osa3/ui/controller/scanComplete.jsp"/>
