/*
 * Lets CommonsEnumUserType work with RefundStatusEnum by supplying the class and a string lookup.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.RefundStatusEnum;

public class RefundStatusUserType extends CommonsEnumUserType<RefundStatusEnum>
{

    private static final long serialVersionUID = 4934661064163511075L;

    @Override
    public Class<RefundStatusEnum> returnedClass()
    {
        return RefundStatusEnum.class;
    }

    /**
     * Passes the string to RefundStatusEnum.getEnum without change.
     */
    @Override
    public RefundStatusEnum getEnumFromString(String string)
    {
        return RefundStatusEnum.getEnum(string);
    }

}
