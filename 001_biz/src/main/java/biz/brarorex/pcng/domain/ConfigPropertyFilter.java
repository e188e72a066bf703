/*
 * Serializable holder for optional name text used to filter configuration properties; the text may
 * be null.
 */
package biz.brarorex.pcng.domain;

import java.io.Serializable;

import javax.annotation.Nullable;

public class ConfigPropertyFilter implements Serializable {
	private static final long serialVersionUID = -803353996793303889L;
	private final String nameText;

	public ConfigPropertyFilter(@Nullable final String nameText) {
		this.nameText = nameText;
	}

	@Nullable
	public String getNameText() {
		return nameText;
	}
}
