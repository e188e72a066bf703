// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type DetailType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class DetailType
{
    @jakarta.xml.bind.annotation.XmlAnyElement
    private java.util.List<org.w3c.dom.Element> any2 = new java.util.ArrayList<>();
    private java.util.List<jp.co.toshibatec.e_studio.eventservice.PropertyType> property = new java.util.ArrayList<>();

    public DetailType()
    {
    }

    public java.util.List<org.w3c.dom.Element> getAny2()
    {
        return any2;
    }

    public java.util.List<jp.co.toshibatec.e_studio.eventservice.PropertyType> getProperty()
    {
        return property;
    }
}
