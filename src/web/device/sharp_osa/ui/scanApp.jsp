<%-- The scan application's address on the device (SoapOutbound.URL_AFFIX_SCAN_APP): first-generation panels have no scan screens, so it opens the panel's start. --%>
<jsp:forward page="/device/sharp_osa/ui/controller/index.jsp"/>
