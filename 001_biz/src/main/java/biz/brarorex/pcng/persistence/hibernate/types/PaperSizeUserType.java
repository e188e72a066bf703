/*
 * Lets CommonsEnumUserType handle PaperSizeEnum, an enum from another package, through its class
 * and its getEnum lookup.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import com.papercut.server.lang.PaperSizeEnum;

public class PaperSizeUserType extends CommonsEnumUserType<PaperSizeEnum>
{

    private static final long serialVersionUID = -2848830487503902359L;

    @Override
    public Class<PaperSizeEnum> returnedClass()
    {
        return PaperSizeEnum.class;
    }

    /**
     * This method only forwards; the mapping rules belong to PaperSizeEnum.getEnum.
     */
    @Override
    public PaperSizeEnum getEnumFromString(String givenEnumValue)
    {
        return PaperSizeEnum.getEnum(givenEnumValue);
    }

}
