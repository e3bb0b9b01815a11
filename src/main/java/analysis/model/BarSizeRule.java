/*
 * Checks one bar size against a single rule: a comparison operator, a lower bar size and, for
 * RANGE, an optional upper bar size. accepts turns both sizes into one number by bar type and then
 * compares the numbers. For fixed sizes the number is the size in millis, for reversal bars it is
 * the reverse interval, and otherwise it is the interval. matches is stricter and needs the same
 * operator and an equal bar size.
 */
package analysis.model;

import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;

public class BarSizeRule {
	private Visibility visibility;
	private BarSize barSize;
	// Used by range rules
	private BarSize upperBarSize;
	
	public BarSizeRule(Visibility visibility, BarSize barSize) {
		this(visibility, barSize, null);
	}
	
	public BarSizeRule(Visibility visibility, BarSize barSize, BarSize upperBarSize) {
		this.visibility = visibility;
		this.barSize = barSize;
		this.upperBarSize = upperBarSize;
	}
	
	public Visibility getVisibility() {
		return this.visibility;
	}
	
	public BarSize getBarSize() {
		return this.barSize;
	}
	
	public BarSize getUpperBarSize() {
		return this.upperBarSize;
	}

	public boolean matches(Visibility vis, BarSize size) {
		if (vis != this.visibility) return false;
		return size.equals(this.barSize);
	}
	
	/**
	 * Sizes of a different bar type are rejected before any number is compared.
	 */
	public boolean accepts(BarSize size) {
		Visibility vis = this.visibility;
		BarSize size1 = this.barSize;
		if (size.getType() != size1.getType()) return false;
		long val1 = size1.getInterval(), val2 = size.getInterval();
		if (size1.isFixedSize()) {
			val1 = size1.getSizeMillis();
			val2 = size.getSizeMillis();
		} else if (size1.getType() == BarSizeType.REVERSAL) {
			val1 = size1.getReverseInterval();
			val2 = size.getReverseInterval();
		}
		BarSize size2 = this.upperBarSize;
		long val3 = 0;
		if (vis == Visibility.RANGE) {
			// A RANGE rule with no upper size behaves as GTE, and toString shows it the same way.
			if (size2 == null) vis = Visibility.GTE;
			else {
				val3 = size2.getInterval();
				if (size2.isFixedSize()) val3 = size2.getSizeMillis();
			}
		}
		switch (vis) {
		case LTE:
			return val2 <= val1;
		case LT:
			return val2 < val1;
		case GTE:
			return val2 >= val1;
		case GT:
			return val2 > val1;
		case RANGE:
			// An upper bound below the lower one wraps around. With lower 60 and upper 10, values
			// up to 10 or from 60 pass, and 30 fails.
			if (val3 < val1) { 
				return val2 <= val3 || val2 >= val1;
			} else {
				// The normal range is inclusive at both ends. With lower 10 and upper 60, both 10
				// and 60 pass.
				return val2 >= val1 && val2 <= val3;
			}
		case EQUALS:
			// For reversal and point-and-figure bars, EQUALS needs both the interval and the
			// reverse interval to match.
			if (size1.getType() == BarSizeType.REVERSAL || size1.getType() == BarSizeType.POINT_AND_FIGURE) {
				return (size1.getInterval() == size.getInterval() && size1.getReverseInterval() == size.getReverseInterval());
			} else return val1 == val2;
		}
		// This is reached only for operators that have no case above.
		return false;
	}
	
	@Override
	public String toString() {
		Visibility vis = this.visibility;
		BarSize size1 = this.barSize;
		if (vis == Visibility.RANGE) {
			BarSize size2 = this.upperBarSize;
			if (size2 != null) return "" + size1 + " >=< " + size2;
			vis = Visibility.GTE;
		}
		return "" + vis + " " + size1;
	}
}
