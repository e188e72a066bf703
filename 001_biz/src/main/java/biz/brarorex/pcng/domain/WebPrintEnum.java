/*
 * Offers three choices, ANY, YES and NO, as localized enum constants, with lookup by name and list
 * retrieval delegated to LocalizedEnum under this class.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class WebPrintEnum extends LocalizedEnum {
	
	public static final WebPrintEnum ANY = new WebPrintEnum("ANY");
	public static final WebPrintEnum YES = new WebPrintEnum("YES");
	public static final WebPrintEnum NO = new WebPrintEnum("NO");
	private static final long serialVersionUID = -5158898444108716584L;
	
	public WebPrintEnum(String name) {
		super(name);
	}
	
	public static WebPrintEnum getEnum(String name) {
		return (WebPrintEnum) getEnum(WebPrintEnum.class, name);
	}

	public static List<WebPrintEnum> getEnumList() {
		return getEnumList(WebPrintEnum.class);
	}

}
