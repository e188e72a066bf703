/*
 * Localised choice of ANY, CANCELLED or NOT_CANCELLED. Lookup by name and the full list both go
 * through LocalizedEnum's class-keyed helpers, and the results are cast back to this type.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class CancelledEnum extends LocalizedEnum {

	private static final long serialVersionUID = 7538127020621163859L;

	public static final CancelledEnum  ANY	      		= new CancelledEnum("ANY");
	public static final CancelledEnum  CANCELLED     	= new CancelledEnum("CANCELLED");
	public static final CancelledEnum  NOT_CANCELLED	    = new CancelledEnum("NOT_CANCELLED");

	public CancelledEnum(String name) {
		super(name);
	}

	public static CancelledEnum getEnum(String name) {
		return (CancelledEnum) getEnum(CancelledEnum.class, name);
	}

	public static List<CancelledEnum> getEnumList() {
		return getEnumList(CancelledEnum.class);
	}

}
