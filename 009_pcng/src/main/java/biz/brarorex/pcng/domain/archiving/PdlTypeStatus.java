/*
 * Holds an immutable found flag with an optional path and info text. The constructor trims both
 * strings and turns blank ones into null.
 */
package biz.brarorex.pcng.domain.archiving;

import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;

public class PdlTypeStatus {

	private final boolean _found;
	private final String _path;
	private final String _info;

	public PdlTypeStatus(boolean found, String path, String info) {
		_found = found;
		// trimToNull makes "  " or null become null and " /x " become "/x", so getPath and getInfo
		// return null rather than an empty string.
		_path = StringUtils.trimToNull(path);
		_info = StringUtils.trimToNull(info);
	}

	public boolean isFound() {
		return _found;
	}

	@CheckForNull
	public String getPath() {
		return _path;
	}

	@CheckForNull
	public String getInfo() {
		return _info;
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("found", _found)
				.append("path", _path)
				.append("info", _info)
				.toString();
	}

}
