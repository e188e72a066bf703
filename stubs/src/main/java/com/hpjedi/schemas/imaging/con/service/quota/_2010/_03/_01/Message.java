// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type Message, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

public class Message
{
    private String messageHeader;
    private String messageString;

    public Message()
    {
    }

    public void setMessageHeader(String value)
    {
        this.messageHeader = value;
    }

    public void setMessageString(String value)
    {
        this.messageString = value;
    }
}
