<%-- The scan application's address on the device (SoapOutbound.URL_AFFIX_SCAN_APP): it opens the scan actions --%>
<jsp:forward page="/device/sharp_osa3/ui/controller/scanActions.jsp"/>
