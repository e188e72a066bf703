/*
 * Log levels as commons-lang Enum constants, each stored under a short code: ERROR, WARN or INFO.
 * getEnum turns a stored code back into its constant.
 */
package com.papercut.server.lang.service;

import org.apache.commons.lang.enums.Enum;

public class ApplicationLogLevelEnum extends Enum
{
    public static final ApplicationLogLevelEnum ERROR = new ApplicationLogLevelEnum("ERROR");
    public static final ApplicationLogLevelEnum WARNING = new ApplicationLogLevelEnum("WARN");
    public static final ApplicationLogLevelEnum INFORMATION = new ApplicationLogLevelEnum("INFO");
    
    protected ApplicationLogLevelEnum(String logEntryLevelCode)
    {
        super(logEntryLevelCode);
    }
    
    public static ApplicationLogLevelEnum getEnum(String logEntryLevelCode)
    {
        ApplicationLogLevelEnum e = (ApplicationLogLevelEnum) Enum.getEnum(ApplicationLogLevelEnum.class, logEntryLevelCode);
        // Enum.getEnum gives null for a name with no constant, so the full word "WARNING" is also
        // mapped to WARNING, whose code is "WARN". Any other unknown code still returns null.
        if (e == null && "WARNING".equals(logEntryLevelCode))
            e = WARNING;
        return e;
    }

}
