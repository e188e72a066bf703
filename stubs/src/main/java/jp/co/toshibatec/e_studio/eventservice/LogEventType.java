// Stand-in for the vendor's jp.co.toshibatec.e_studio.eventservice type LogEventType, which no package registry serves.
// It holds only the members this project calls.

package jp.co.toshibatec.e_studio.eventservice;

public class LogEventType
{

    public LogEventType()
    {
    }
}
