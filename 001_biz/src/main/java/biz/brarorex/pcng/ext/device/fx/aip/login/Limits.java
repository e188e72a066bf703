/*
 * Holds eight per-function counts in final fields set once by the constructor. Any count may be
 * null.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

public class Limits {
	private final Integer _colorCopies;
	private final Integer _monoCopies;
	private final Integer _colorScans;
	private final Integer _monoScans;
	private final Integer _faxes;
	private final Integer _ifaxes;
	private final Integer colorMediaPrints;
	private final Integer monoMediaPrints;

	/**
	 * All eight parameters are Integer, so swapping two arguments still compiles; callers must
	 * keep this exact order.
	 */
	public Limits(final Integer colorCopies, final Integer monoCopies, final Integer colorScans, final Integer monoScans,
			final Integer faxes, final Integer ifaxes, final Integer colorMediaPrints, final Integer monoMediaPrints) {
		_colorCopies = colorCopies;
		_monoCopies = monoCopies;
		_colorScans = colorScans;
		_monoScans = monoScans;
		_faxes = faxes;
		_ifaxes = ifaxes;
		this.colorMediaPrints = colorMediaPrints;
		this.monoMediaPrints = monoMediaPrints;
	}

	/**
	 * Each getter returns null when no value was given; unboxing that into an int throws
	 * NullPointerException.
	 */
	public Integer getColorCopies() {
		return _colorCopies;
	}

	public Integer getMonoCopies() {
		return _monoCopies;
	}

	public Integer getColorScans() {
		return _colorScans;
	}

	public Integer getMonoScans() {
		return _monoScans;
	}

	public Integer getFaxes() {
		return _faxes;
	}

	public Integer getIfaxes() {
		return _ifaxes;
	}

	public Integer getColorMediaPrints() {
		return colorMediaPrints;
	}

	public Integer getMonoMediaPrints() {
		return monoMediaPrints;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Null counts print as "null"; for example colorCopies 10 and monoCopies null give "Limits
		// [colorCopies=10, monoCopies=null, ...".
		StringBuilder sb = new StringBuilder();
		sb.append("Limits [");
		sb.append("colorCopies=").append(_colorCopies).append(", ");
		sb.append("monoCopies=").append(_monoCopies).append(", ");
		sb.append("colorScans=").append(_colorScans).append(", ");
		sb.append("monoScans=").append(_monoScans).append(", ");
		sb.append("faxes=").append(_faxes).append(", ");
		sb.append("ifaxes=").append(_ifaxes);
		sb.append("]");
		return sb.toString();
	}

}
