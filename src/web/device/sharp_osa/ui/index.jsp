<%-- The address the server shows on the device (and IndexController's page): the front controller's index logs out and opens the start screen. --%>
<jsp:forward page="/device/sharp_osa/ui/controller/index.jsp"/>
