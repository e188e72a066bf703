/*
 * Ties ApplicationLogLevelEnum, which comes from another package, to CommonsEnumUserType by naming
 * its class and passing string lookup to it.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import com.papercut.server.lang.service.ApplicationLogLevelEnum;

public class ApplicationLogLevelUserType extends CommonsEnumUserType<ApplicationLogLevelEnum>
{

    private static final long serialVersionUID = 4246656436173767052L;

    @Override
    public Class<ApplicationLogLevelEnum> returnedClass()
    {
        return ApplicationLogLevelEnum.class;
    }

    /**
     * Passes the given string unchanged to ApplicationLogLevelEnum.getEnum and returns its result.
     */
    @Override
    public ApplicationLogLevelEnum getEnumFromString(String givenEnumValue)
    {
        return ApplicationLogLevelEnum.getEnum(givenEnumValue);
    }

}
