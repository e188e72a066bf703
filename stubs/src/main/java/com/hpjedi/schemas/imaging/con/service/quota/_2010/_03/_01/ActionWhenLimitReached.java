// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.service.quota._2010._03._01 type ActionWhenLimitReached, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.service.quota._2010._03._01;

/**
 * Stores only what callers set, with no getters; the package's field binding sends each field as
 * an XML element.
 */
public class ActionWhenLimitReached
{
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Action action;
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ChoiceTimeoutAction choiceTimeoutAction;
    private com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Message message;
    private long totalCredits;

    public ActionWhenLimitReached()
    {
    }

    public void setAction(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Action value)
    {
        this.action = value;
    }

    public void setChoiceTimeoutAction(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.ChoiceTimeoutAction value)
    {
        this.choiceTimeoutAction = value;
    }

    public void setMessage(com.hpjedi.schemas.imaging.con.service.quota._2010._03._01.Message value)
    {
        this.message = value;
    }

    public void setTotalCredits(long value)
    {
        this.totalCredits = value;
    }
}
