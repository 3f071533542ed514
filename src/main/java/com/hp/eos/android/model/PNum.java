package com.hp.eos.android.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * A length of the layout: fixed, a percentage of a base, "auto", or unset.
 */
public class PNum implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final PNum ZERO = new PNum(0, false, false, true);

	private static final PNum UNSET = new PNum(0, false, false, false);

	private static final PNum AUTO = new PNum(0, false, true, true);

	public float value;

	public boolean percentage;

	private final boolean auto;

	private final boolean set;

	private PNum(float value, boolean percentage, boolean auto, boolean set) {
		this.value = value;
		this.percentage = percentage;
		this.auto = auto;
		this.set = set;
	}

	public static PNum pnumWith(float value, boolean percentage) {
		return new PNum(value, percentage, false, true);
	}

	/**
	 * A Number is fixed; a String is "auto", a percentage such as "50%" or a number such as "12";
	 * null, empty or unreadable text is unset.
	 */
	public static PNum pnumWithObject(Object o) {
		if (o instanceof PNum) {
			return (PNum) o;
		} else if (o instanceof Number) {
			return pnumWith(((Number) o).floatValue(), false);
		} else if (o instanceof String) {
			String text = StringUtils.trim((String) o);
			if ("auto".equalsIgnoreCase(text)) {
				return AUTO;
			}
			boolean percentage = text.endsWith("%");
			if (percentage) {
				text = text.substring(0, text.length() - 1).trim();
			}
			float value = NumberUtils.toFloat(text, Float.NaN);
			if (!Float.isNaN(value)) {
				return pnumWith(value, percentage);
			}
		}
		return UNSET;
	}

	public static PNum pnumWithObject(Object o, PNum dflt) {
		return o == null ? dflt : pnumWithObject(o);
	}

	public boolean isNotNull() {
		return set;
	}

	public boolean isAuto() {
		return auto;
	}

	public boolean isFixedValue() {
		return set && !auto && !percentage;
	}

	public boolean isPercentage() {
		return set && percentage;
	}

	public boolean isNotPercentage() {
		return !percentage;
	}

	/**
	 * A percentage is taken of base, and auto is the whole base; unset is 0.
	 */
	public float getValue(float base) {
		if (!set) {
			return 0;
		} else if (auto) {
			return base;
		}
		return percentage ? base * value / 100 : value;
	}

	public float getValue(float base, float dflt) {
		return !set || auto ? dflt : getValue(base);
	}

	@Override
	public String toString() {
		return !set ? "" : auto ? "auto" : percentage ? value + "%" : String.valueOf(value);
	}
}
