<%-- The device's start address (/device/sharp_osa3/ui/) and the page it is sent to after a scan: the controller's index --%>
<jsp:forward page="/device/sharp_osa3/ui/controller/index.jsp"/>
