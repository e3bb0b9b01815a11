/*
 * Joins BarSizeRule entries with OR. matches accepts a bar size when any rule accepts it, and an
 * empty set accepts every size, which toString shows as "All". buildKey and parse convert the
 * rules to and from comma-separated entries of the form operator|lowerKey with an optional
 * |upperKey. Equality and hashing use the display text from toString, which is captured once when
 * the set is built.
 */
package analysis.model;

import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.Visibility;
import com.melsanex.platform.sdk.common.BarSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BarSizeRuleSet {
	private List rules;
	private String key;

	public BarSizeRuleSet() {
		this(Collections.EMPTY_LIST);
	}

	public BarSizeRuleSet(List rules) {
		// A null list becomes the shared empty list, so isEmpty and matches treat it as "no
		// rules".
		if (rules == null) this.rules = Collections.EMPTY_LIST;
		else this.rules = Collections.unmodifiableList(rules);
		// The key is the toString text taken at construction, so two sets with the same display
		// text are equal and hash alike.
		key = toString();
	}

	public boolean isEmpty() { 
		return Util.isEmpty(rules);
	}
	
	public String buildKey() {
		if (Util.isEmpty(rules)) return "";
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		for (Iterator i = rules.iterator(); i.hasNext();) {
			BarSizeRule rule = (BarSizeRule)i.next();
			if (first) first = false;
			else buf.append(",");
			buf.append(rule.getVisibility().name());
			buf.append("|");
			// A rule writes as its operator name, a bar, and the lower size's key, plus a bar and
			// the upper key when one is set. Rules are separated by commas.
			buf.append(rule.getBarSize().getKey());
			if (rule.getUpperBarSize() != null) {
				buf.append("|");
				buf.append(rule.getUpperBarSize().getKey());
			}
		}
		return buf.toString();
	}
	
	/**
	 * Parse the encoded bar size rule string
	 **/
	public static BarSizeRuleSet parse(String text) {
		List list = new ArrayList();
		String[] arr = text.split(",");
		for (int i = 0; i < arr.length; i++) {
			String[] arr2 = arr[i].split("\\|");
			// An entry with no bar separator is skipped without a message.
			if (arr2.length < 2) continue;
			try {
				// A third part, when present, becomes the upper size. An unknown operator name or
				// a bad key throws, and the catch below prints the trace and drops only that
				// entry.
				list.add(new BarSizeRule(Visibility.valueOf(arr2[0]), BarSize.fromKey(arr2[1]), arr2.length < 3 ? null : BarSize.fromKey(arr2[2])));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new BarSizeRuleSet(list);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o == this) return true;
		try {
			// A cast failure means o is not a rule set, and the catch returns false.
			BarSizeRuleSet rs2 = (BarSizeRuleSet)o;
			return Util.isEqual(key, rs2.key);
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return key.hashCode(); 
	}
	
	@Override
	public String toString() {
		if (Util.isEmpty(rules)) return "All";
		String s = "";
		for (Iterator i = rules.iterator(); i.hasNext();) {
			BarSizeRule r = (BarSizeRule)i.next();
			// Rules are separated by " OR ", so two rules print as "A OR B".
			if (s != "") s += " OR ";
			s += r.toString();
		}
		return s;
	}

	public boolean matches(BarSize barSize) {
		if (Util.isEmpty(rules)) return true;
		for (Iterator i = rules.iterator(); i.hasNext();) {
			BarSizeRule r = (BarSizeRule)i.next();
			if (r.accepts(barSize)) return true;
		}
		return false;
	}

}
