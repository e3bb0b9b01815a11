/*
 * Shortens numbers for axis labels by scaling them by thousands, rounding to three significant
 * digits and choosing how many decimals remain.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;

/** Compact numbers for narrow axes: three significant digits, with K, M, B or T for thousands and up. */
public class NumberFormatUtil
{
  /** The value to three significant digits */
  public static double round(double value)
  {
    if (!Double.isFinite(value)) return value;
    // BigDecimal.valueOf starts from the double's shortest decimal text, so 1234.5 rounds to 1230
    // and 0.012345 to 0.0123.
    return java.math.BigDecimal.valueOf(value).round(new java.math.MathContext(3)).doubleValue();
  }

  /** The value in three significant digits, e.g. "1.23M", "45.6K", "0.125" */
  public static String formatShort(double value)
  {
    if (Double.isNaN(value)) return "NaN";
    if (Double.isInfinite(value)) return "Infinity";
    double a = Math.abs(value);
    String[] suffixes = {"", "K", "M", "B", "T"};
    int i = 0;
    // Divides by 1000 per step, up to T: 1,234,567 becomes 1.234567 with M; past trillions the
    // number simply grows, so 5e15 gives 5000T.
    while (i < suffixes.length-1 && a >= 1000) { a /= 1000; value /= 1000; i++; }
    value = round(value);
    // The decimals left for three significant digits: 1.23 has one integer digit and gets 2, 45.6
    // gets 1, and 0.125 gets 3 (floor of log10 is -1, so 3 - 0). Zero uses 1e-12 in place of
    // log10(0) and would get 14 decimals, which the cap of 8 then limits.
    int decimals = Math.max(0, 3 - ((int)Math.floor(Math.log10(Math.max(Math.abs(value), 1e-12))) + 1));
    return Util.trimNumber(Util.format(value, Math.min(decimals, 8))) + suffixes[i];
  }
}
