// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type EventServicePortType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

@jakarta.jws.soap.SOAPBinding(parameterStyle = jakarta.jws.soap.SOAPBinding.ParameterStyle.BARE)
@jakarta.jws.WebService(name = "EventServicePortType", targetNamespace = "http://www.toshibatec.co.jp/e-STUDIO/EventService")
public interface EventServicePortType
{

    void deviceEventNotification(jp.co.toshibatec.e_studio.eventservice.DeviceEventType arg0);

    void userEventNotification(jp.co.toshibatec.e_studio.eventservice.UserEventType arg0);

    void workflowEventNotification(jp.co.toshibatec.e_studio.eventservice.WorkflowEventType arg0);

    void logEventNotification(jp.co.toshibatec.e_studio.eventservice.LogEventType arg0);

    void credentialEventNotification(jp.co.toshibatec.e_studio.eventservice.CredentialEventType arg0);
}
