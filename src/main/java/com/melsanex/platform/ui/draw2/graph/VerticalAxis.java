package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.TextStyle;

import fonts.Fonts;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VerticalAxis
{
  protected AxisConfig chart;
  protected double height = 0;
  protected double topOffset = 0;

  protected List majorTickPositions = new ArrayList();
  protected List labels = new ArrayList();
  protected double minValue = 0, maxValue = 0;
  protected double inverseMinValue = 0;
  protected double unitsPerPixel = 0, pixelsPerUnit = 0;
  protected double logRatio = 0, inverseLogRatio = 0, range = 0;
  protected double pixelsPerTick = 0, plotHeight = 0;
  protected double displayMax = 0, displayMin = 0;
  protected double topMargin = 0, bottomMargin = 0;
  protected Double fixedInterval;
  protected double lastRange = 0, cachedInterval = 0;
  protected int decimalPlaces = 2;
  protected boolean inverted = false, needsLayout = false, abbreviated = false;
  protected boolean rangeSet = false;
  protected Map lines = new LinkedHashMap();
  protected ValuePoint interval = new ValuePoint(0, 0, 0); // major interval, minor interval, decimal places
  protected TextStyle labelStyle;
  protected double labelHeight;
  protected List markers = new ArrayList();
  protected ListenerList listeners = new ListenerList();

  public VerticalAxis(AxisConfig chart)
  {
    this.chart = chart;
    labelStyle = new TextStyle(Fonts.getAxisFont());
    labelHeight = labelStyle.getHeight();
    // The range is set to 0..10 so the scale fields start from valid values, and then rangeSet is
    // cleared so isRangeSet() stays false until a caller sets a range.
    setRange(0, 10);
    rangeSet = false;
  }

  public boolean isRangeSet() { return rangeSet; }
  public AxisConfig getChart() { return chart; }

  public void addListener(ScaleRange listener) { listeners.add(listener); }
  public void removeListener(ScaleRange listener) { listeners.remove(listener); }

  public void addMarker(PriceColorKey marker)
  {
    // The marker is removed first so it appears only once and moves to the end of the list, which
    // is the order paintAxis outlines markers in.
    markers.remove(marker);
    markers.add(marker);
  }

  /**
   * Removes marker from this axis
   */
  public void removeMarker(PriceColorKey marker)
  {
    markers.remove(marker);
  }

  /**
   * Returns the number of pixels of padding at the top of the axis
   */
  public double getTopMargin() { return topMargin; }

  /**
   * Sets the number of pixels of padding at the top of the axis
   */
  public void setTopMargin(double topMargin)
  {
    this.topMargin = topMargin;
    updateLayout();
  }

  /**
   * Returns the number of pixels of padding at the bottom of the axis
   */
  public double getBottomMargin() { return bottomMargin; }

  /**
   * Sets the number of pixels of padding at the bottom of the axis
   */
  public void setBottomMargin(double bottomMargin)
  {
    this.bottomMargin = bottomMargin;
    updateLayout();
  }

  protected void updateLayout()
  {
    // Example: height 400 with margins of 20 and 10 gives a plot height of 370.
    plotHeight = this.height - getTopMargin() - getBottomMargin();
    updateScale();
    updateDisplayRange();
    needsLayout = true;
  }

  protected void updateDisplayRange()
  {
    // pixelsPerTick stays 0 until updateScale has run with a positive height, and margins can't be
    // converted before then, so the display range equals the data range.
    if (pixelsPerTick == 0)
    {
      displayMax = maxValue;
      displayMin = minValue;
    }
    else
    {
      // toPixelDelta turns the pixel margin into value units. Example: range 100, plotHeight 400
      // and a top margin of 20 give displayMax = maxValue + 5.
      displayMax = maxValue + this.toPixelDelta(getTopMargin());
      displayMin = minValue - this.toPixelDelta(getBottomMargin());
    }
  }

  public void addLine(String key, double value, IndicatorInfo indInfo)
  {
    lines.put(key, new IndicatorLabel(key, value, indInfo, this));
  }

  public boolean hasLine(String key) { return lines.containsKey(key); }

  /**
   * Update the value of an existing line
   * @param key
   * @param value
   * @return true if the value was set successfully
   */
  public boolean setLineValue(String key, Double value)
  {
    IndicatorLabel label = (IndicatorLabel) lines.get(key);
    return setLine(key, value, label == null ? null : label.info);
  }

  /**
   * Update the value of an existing line
   * @param info
   * @param value
   * @return true if the value was set successfully
   */
  public boolean setLineValue(IndicatorInfo info, Double value)
  {
    return setLine(info.getId(), value, info);
  }

  /**
   * Add a line if it doesn't exist already. Returns true if added
   * @param key the line key
   * @param value the (optional) currentValue
   * @param indInfo the indicator info object
   */
  public boolean setLine(String key, Double value, IndicatorInfo indInfo)
  {
    IndicatorLabel label = (IndicatorLabel) lines.get(key);
    // A new key needs an IndicatorInfo or nothing is added. A null value is stored as 0.
    if (label == null)
    {
      if (indInfo == null) return false;
      var v = (value == null ? 0 : value.doubleValue());
      addLine(key, v, indInfo);
      return true;
    }
    // if new value or new info, replace
    double v = (value == null ? label.getValue() : value.doubleValue());
    // A different info object (compared by reference) replaces the whole label with a new one,
    // keeping the value. A null value keeps the current one.
    if (indInfo != null && indInfo != label.info)
    {
      addLine(key, v, indInfo);
      return true;
    }
    // skip if no change
    if (v == label.getValue()) return false;
    // Equal values are compared exactly as doubles and return false above, so only a real change
    // reaches here.
    label.setValue(v);
    return true;
  }

  /**
   * Removes a line from this axis
   */
  public void removeLine(String key) { lines.remove(key); }

  /** Remove the lines with the indicated keys */
  public void removeLines(List keys)
  {
    for(Iterator it = keys.iterator(); it.hasNext();)
      lines.remove(it.next());
  }

  /**
   * @return the magnitude of the scale range
   */
  public double getRange() { return maxValue - minValue; }

  /**
   * Sets the minimum and maximum numbers that this axis's scale should represent. Will
   * automatically switch maxValue and minValue values if minValue is higher than maxValue
   * value. Equal bounds are replaced with the range 0 to 10.
   * @param boundA limit of one end of the axis's verticalScale
   * @param boundB limit of the other end of the axis's verticalScale
   * @return true if the axis range changed (eg different from before)
   */
  public boolean setRange(double boundA, double boundB)
  {
    // rangeSet is set even when the call returns false because nothing changed.
    rangeSet = true;
    // Equal bounds would give a zero range and divide by zero in updateScale.
    if (boundA == boundB) { boundA = 0; boundB = 10; }
    // The unchanged check compares the bounds in the order given, so the current range passed in
    // reverse still goes on to recompute and notify.
    if (boundA == this.minValue && boundB == this.maxValue) return false;

    if (boundA > boundB) {
      this.maxValue = boundA;
      this.minValue = boundB;
    }
    else {
      this.minValue = boundA;
      this.maxValue = boundB;
    }
    range = this.maxValue - this.minValue;
    // A zero minimum leaves the inverse at 0 instead of dividing by zero.
    inverseMinValue = this.minValue != 0.0 ? 1 / this.minValue : 0;
    updateScale();
    updateDisplayRange();
    needsLayout = true;
    // Listeners are told only after the scale and display range are updated, and always get min <=
    // max.
    for(Iterator it = listeners.getListeners().iterator(); it.hasNext();)
      ((ScaleRange)it.next()).setRange(minValue, maxValue);
    return true;
  }

  /** Return if we use abbreviations for really large/small numbers */
  public boolean isAbbreviated() { return abbreviated; }

  /** If set axis will use abbreviations for really large/small numbers */
  public void setAbbreviated(boolean b) { abbreviated = b; }

  public double getMinValue() { return minValue; }
  public double getMaxValue() { return maxValue; }
  /** Get the value half way between min and max and rounded to the nearest tick */ 
  public double getMidValue() 
  { 
    double v = (getMinValue()+getMaxValue())/2.0;
    return roundToTick(v);
  }
  /** The maximum range value (max value, adjusted for any top margin) */
  public double getDisplayMax() { return displayMax; }
  /** The minimum range value (min value, adjusted for any bottom margin) */
  public double getDisplayMin() { return displayMin; }
  
  /** The height of the plottable area */
  public double getPlotHeight() { return plotHeight; }

  public double getPixelsPerUnit() { return pixelsPerUnit; }

  /** Return the current vertical tick interval (change in value from one tick to the next) */
  public double getTickSpacing()
  {
    // Percent change mode uses a fixed tiny spacing and skips the cache and the decimal place
    // update.
    if (chart.isPercentChange()) return 0.000001;
    if (fixedInterval != null) return fixedInterval;
    double range = getRange();
    // Reuse the interval while the range is unchanged
    if (range == lastRange && cachedInterval != 0)
      return cachedInterval;
    else
    {
      // lastRange, cachedInterval and decimalPlaces are stored before layout runs, so
      // getTickSpacing calls made during that layout hit the cache instead of running this again.
      cachedInterval = getBaseStep(range);
      lastRange = range;
      int oldDecimals = decimalPlaces;
      // Example: a range of 50 gives a base step of .01 and so 2 decimal places.
      decimalPlaces = com.melsanex.common.Util.getDecimalPlaces(cachedInterval);
      // A change in decimal places forces the lines and the layout to be refreshed
      if (oldDecimals != decimalPlaces)
      {
        needsLayout = true;
        for(Iterator it = lines.values().iterator(); it.hasNext();)
          ((IndicatorLabel)it.next()).invalidate();
        layout();
      }
      return cachedInterval;
    }
  }

  /** Set a fixed interval for this axis */
  public void setFixedInterval(double interval)
  {
    fixedInterval = interval;
    // With a fixed interval, getTickSpacing returns it directly, so the decimal places follow the
    // fixed interval.
    decimalPlaces = com.melsanex.common.Util.getDecimalPlaces(getTickSpacing());
    updateScale();
  }

  /** Whether the axis scale matches the direction of the vertical display */
  public boolean isInverted() { return inverted; }
  public void setInverted(boolean b) { inverted = b; }

  /** Return the number of Y pixels each tick represents */
  public double getPixelsPerTick() { return pixelsPerTick; }

  public int getMinLabelSpacing() { return 10;}

  public void setHeight(double height)
  {
    // An unchanged height returns at once. The plot height, scale and display range are
    // recomputed here.
    if (height == this.height) return;
    this.height = height;
    plotHeight = this.height - getTopMargin() - getBottomMargin();
    updateScale();
    updateDisplayRange();
    needsLayout = true;
  }
  
  public double getHeight() { return height; }

  /**
   * Draw the axis and label
   */
  public void paint(FXGraphics2D g, Rectangle2D bounds, Rectangle2D r, Rectangle2D l)
  {
    // With neither rectangle, the indicator lines and labels are skipped too.
    if (r == null && l == null) return;

    if (r != null) paintAxis(g, r, false);
    if (l != null) paintAxis(g, l, true);

    // Let the layout render the text
    List under = new ArrayList();
    List top = new ArrayList();
    for(Iterator it = lines.values().iterator(); it.hasNext();)
    {
      IndicatorLabel label = (IndicatorLabel)it.next();
      // Labels outside the range are dropped before their pixel y is updated. "Top" labels are
      // kept aside so they are drawn last, over the others.
      if (!label.isInRange()) continue;
      label.updatePixelY();
      if (label.info.isTop()) top.add(label);
      else under.add(label);
    }
    under.addAll(top);
    
    // Only x is shifted, because label pixelY already includes topOffset. The finally block undoes
    // the shift even if drawing throws.
    g.translate(bounds.getX(), 0);
    try
    {
      for(Iterator it = under.iterator(); it.hasNext();)
      {
        IndicatorLabel label = (IndicatorLabel)it.next();
        if (!label.info.isShowLine()) continue;    
        g.setColor(label.info.getLineColor());
        g.setStroke(label.info.getLineStroke());
        g.drawLine(0, (int)label.pixelY, (int)bounds.getWidth(), (int)label.pixelY);
      }
    }
    finally
    {
      g.translate(-bounds.getX(), 0);      
    }
    // The label text is drawn after every line so no line crosses a label.
    for(Iterator it = under.iterator(); it.hasNext();)
    {
      IndicatorLabel label = (IndicatorLabel)it.next();
      label.draw(g, r, l);
    }
  }

  protected void paintAxis(FXGraphics2D g, Rectangle2D bounds, boolean onLeft)
  {
    ChartTheme theme = chart.getChartTheme();
    Enums.AxisStyle axisStyle = chart.getAxisStyle();
    final boolean inside = (axisStyle == Enums.AxisStyle.INSIDE);
    final double w = bounds.getWidth();
    final double h = this.height;
    // On the right the axis line sits at w-1 so it stays inside the bounds.
    final double x = (onLeft ? 0 : w-1);
    final double x1 = (onLeft ? 6 : w-6);
    g.translate(bounds.getX(), topOffset);
    // Outline any markers
    for(Iterator it = markers.iterator(); it.hasNext();)
    {
      PriceColorKey marker = (PriceColorKey)it.next();
      double y0 = this.valueToY(marker.getMinPrice());
      double y1 = this.valueToY(marker.getMaxPrice());
      // min/abs keep the rectangle correct whether or not the axis is inverted.
      Shape shape = UIUtil.createRect(1, Math.min(y0, y1), bounds.getWidth()-1, Math.abs(y1-y0));
      g.draw(shape);
    }
    g.setStroke(Strokes.SOLID_LINE);
    try
    {
      switch (axisStyle)
      {
        case INSIDE:
          g.setColor(theme.AXIS_LINE2);
          g.strokeLine(x, 0, x, h);
          g.setColor(theme.AXIS_LINE);
          g.strokeLine(x1, 0, x1, h+5);
          break;
        case OUTSIDE:
          g.setColor(theme.AXIS_LINE);
          g.strokeLine(x, 0, x, h);
          g.setColor(theme.AXIS_LINE2);
          g.strokeLine(x1, 0, x1, h+5);
          break;
        default:
          g.setColor(theme.AXIS_LINE);
          g.strokeLine(x, 0, x, h);
          break;
      }
    	// draw tick marks
    	boolean drawTicks = chart.getAxisStyle() != Enums.AxisStyle.SIMPLE;
    	double tx = (onLeft ? 0 : w-4);
      if (inside) tx = (onLeft ? 3 : w-6);
      if (drawTicks)
      {
      	g.setColor(theme.AXIS_LINE);
        for(Iterator it = majorTickPositions.iterator(); it.hasNext();)
        {
          double y = ((Double)it.next()).doubleValue();
          g.strokeLine(tx, y, tx+3, y);
        }
      }

      // Draw labels
      double lx = (onLeft ? 10 : 1);
      if (inside) tx -= 2;
      if (onLeft && axisStyle == Enums.AxisStyle.SIMPLE) lx -= 1;
      double halfHeight = labelHeight/2;
      for(Iterator it = labels.iterator(); it.hasNext();)
      {
        SortableTextLabel label = (SortableTextLabel)it.next();
        // label.value is a pixel y. Labels centred more than half a label above the top, or more
        // than a label below the bottom, are skipped.
        if (label.value < -halfHeight || label.value > bounds.getHeight()+labelHeight)
        	continue;
        if (drawTicks) g.strokeLine(tx, label.value, tx+5, label.value);
        double ly = label.value-halfHeight;
        label.layout.draw(g, lx, ly);
      }
    }
    finally
    {
      g.translate(-bounds.getX(), -topOffset);
    }
  }

  public void paintBackground(FXGraphics2D g, int x, int y)
  {
  }


  /**
   * Updates all the parameters in this Scale
   * that depend on the height (else the scale is undetermined).
   */
  protected void updateScale()
  {
    // Until both heights are positive the scale fields keep their previous values.
    if (height <= 0 || plotHeight <= 0) return;
    unitsPerPixel = (range) / plotHeight;
    logRatio = Math.log(Math.abs(maxValue / minValue));
    inverseLogRatio = logRatio != 0 ? 1 / logRatio : 0;
    pixelsPerUnit = plotHeight / (range);
    // This is plotHeight * spacing / range. Example: 400 px, range 100, spacing .01 gives 0.04 px
    // per tick. The getTickSpacing call can run layout.
    pixelsPerTick = plotHeight / (range / getTickSpacing());
  }

  /** Returns the delta value from the MIN/MAX value to the provided pixel delta */
  public double toPixelDelta(double y)
  {
    // A zero or negative plot height gives a delta of 0, so margins add nothing.
    if (plotHeight <= 0) return 0;
    return ((maxValue - minValue)/plotHeight)*y;
  }
  
  /**
   * Returns the y value associated with the passed value when using this axis's
   * scale.
   * @param value any number
   * @return the y value corresponding to the passed number when using this verticalScale.
   */
  public double valueToY(double value)
  {
    // NaN maps to the top edge (y 0) instead of spreading NaN into drawing code.
    if(Double.isNaN(value))
      return 0;
    // Inverted puts minValue at the top. Example: plotHeight 400, min 0, 4 px per unit, value 25
    // gives y = offsets + 100 inverted, offsets + 300 otherwise.
    if (inverted)
      return topOffset + getTopMargin() + (value - minValue) * pixelsPerUnit;
    else
      return topOffset + getTopMargin() + plotHeight - (value - minValue) * pixelsPerUnit;
  }

  /**
   * This uses the full height and the display range, not plotHeight and min/max. The display range
   * already includes the margins, so its span is range * height / plotHeight.
   */
  public double yToValue(double y)
  {
    if (inverted)
      return (y - topOffset) / getHeight() * (getDisplayMax() - getDisplayMin()) + getDisplayMin();
    else
      return (1- (y - topOffset) / getHeight()) * (getDisplayMax() - getDisplayMin()) + getDisplayMin();
  }

  /**
   * returns the label for an axis value.
   */
  public String formatValue(double value)
  {
    if (Double.isNaN(value)) return "NaN";
    if (Double.isInfinite(value)) return "Infinity";

    // T and B apply only to positive values of at least 2.5e12 and 2.5e9. Smaller or negative
    // values fall to M and K, which check both signs. Example: 3.4e9 is divided by 1e9, rounded to
    // 3.4 and given a B.
    if(abbreviated)
    {
      if (value >= 2.5e12)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e12, 1), 1)+"T";
      if (value >= 2.5e9)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e9, 1), 1)+"B";
      if (value >= 1000000 || value <= -1000000)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e6, 1), 1)+"M";
      else if (value >= 10000 || value <= -10000)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e3, 1), 1)+"K";
    }

    double interval = getTickSpacing();
    double val = value / interval * interval;
    return com.melsanex.common.Util.trimNumber(com.melsanex.common.Util.format(val, decimalPlaces));
  }

  /**
   * returns the label for an axis value, based on a tenth of the tick spacing
   */
  public String formatTickValue(double value)
  {
    if (Double.isNaN(value)) return "NaN";
    if (Double.isInfinite(value)) return "Infinity";

    if(abbreviated)
    {
      if (value >= 2.5e12)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e12, 1), 1)+"T";
      if (value >= 2.5e9)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e9, 1), 1)+"B";
      if (value >= 1000000 || value <= -1000000)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e6, 1), 1)+"M";
      else if (value >= 10000 || value <= -10000)
        return com.melsanex.common.Util.format(com.melsanex.common.Util.round(value/1e3, 1), 1)+"K";
    }

    double interval = getTickSpacing() / 10.0;
    double val = value / interval * interval;
    return com.melsanex.common.Util.trimNumber(com.melsanex.common.Util.format(val, decimalPlaces));
  }

  /**
   * These are multipliers of the base step, tried in ascending order for the smallest major
   * interval that covers one label slot.
   */
  final static long[] majorMultiples = new long[] {1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500, 1000, 2000, 2500, 5000, 10000, 20000, 25000, 50000, 100000, 200000, 250000,
                  500000, 1000000, 2000000, 2500000, 5000000, 10000000, 20000000, 25000000, 50000000, 100000000,
                  200000000, 250000000, 500000000, 1000000000, 2000000000, 2500000000L, 5000000000L,
                  10000000000L, 20000000000L, 25000000000L, 50000000000L, 100000000000L, 200000000000L, 250000000000L,
                  500000000000L, 1000000000000L, 2000000000000L, 2500000000000L, 5000000000000L,
                  10000000000000L, 20000000000000L, 25000000000000L, 50000000000000L};

  /**
   * These are candidate divisors of the major count. getNiceMultiples starts partway in by
   * magnitude, and the first one giving more than 7 px per minor tick wins.
   */
  final static long[] minorDivisors = new long[] {
          10000000000000L, 5000000000000L, 250000000000L, 200000000000L, 1000000000000L, 500000000000L, 25000000000L, 20000000000L, 100000000000L, 50000000000L, 2500000000L, 2000000000L, 10000000000L, 5000000000L, 250000000L, 200000000L, 1000000000L, 500000000L, 25000000L, 20000000L, 100000000L, 50000000L,
                  2500000L, 2000000L, 1000000L, 500000L, 250000L, 200000L, 100000L, 50000L, 25000L, 20000L, 10000L, 5000L, 2500L, 2000L, 1000L, 500L, 250L, 200L, 100L, 64L, 50L, 32L, 25L, 20L, 16L, 10L, 8L, 5L, 4L, 3L, 2L};

  ValuePoint calcInterval(double min, double max)
  {
    // This is the number of labels that fit, at least 2. Example: height 400 and label height 14
    // give 28.
    int divs = (int)Math.floor(height/labelHeight);
    double range = max-min;
    double baseVal = getBaseStep(range);
    if (divs<2) divs=2;
    double majorInterval = baseVal*majorMultiples[0];
    // Example: range 100 gives base .01 and a slot of 100/28 = 3.57. The first multiplier reaching
    // that is 500, so the major interval is 5 and majCount is 500.
    double inter = range / divs;
    for (int i = 0; i < majorMultiples.length; i++) 
      if (inter <= baseVal*majorMultiples[i])
      {
        majorInterval = baseVal*majorMultiples[i];
        break;
      }
    //Now that we know the major interval, calculate the best minor interval
    long majCount = Math.round(majorInterval/baseVal);
    // yPerMaj is the pixels per base step. Example: 400 / (100 / .01) = 0.04.
    double yPerMaj = height / (range / baseVal);
    List nice = getNiceMultiples(majCount);
    double minorInterval = majorInterval;
    for(Iterator it = nice.iterator(); it.hasNext();)
    {
      long n = ((Long)it.next()).longValue();
      // majCount/n is integer division on longs. Example: for 500 the divisors run 500, 250, 100,
      // 50, 25, 20, 10, 5, 4, 2, and n = 2 first gives 250 * 0.04 = 10 px, so the minor interval
      // is 2.5.
      double yPerTick = majCount/n*yPerMaj;
      if (yPerTick > 7)
      {
        minorInterval = majorInterval/n;
        int decimalPlaces = com.melsanex.common.Util.getDecimalPlaces(baseVal);
        minorInterval = com.melsanex.common.Util.round(minorInterval, decimalPlaces);
        break;
      }
    }
    // The constructor order is major, minor, decimals. layout reads valueX as major, valueY as
    // minor and pixelIndex as decimals. If no divisor gives more than 7 px, minor equals major.
    return new ValuePoint(majorInterval, minorInterval,
        fixedInterval == null ? com.melsanex.common.Util.getDecimalPlaces(baseVal)
            : com.melsanex.common.Util.getDecimalPlaces(fixedInterval.doubleValue()));
  }
  
  protected double getBaseStep(double range)
  {
    if (range == 0) return .01;
    
    // The base step is about a thousandth of the range's decade. Example: a range in (100, 1000]
    // gives .1.
    if (range > 1.0e12) return 1.0e9;
    else if (range > 1.0e11) return 100000000.0;
    else if (range > 1.0e10) return 10000000.0;
    else if (range > 1.0e09) return 1000000.0;
    else if (range > 1.0e08) return 100000.0;
    else if (range > 1.0e07) return 10000.0;
    else if (range > 1.0e06) return 1000.0;
    else if (range > 100000.0) return 100.0;
    else if (range > 10000.0) return 10.0;
    else if (range > 1000.0) return 1.0;
    else if (range > 100.0) return .1;
    else if (range > 10.0) return .01;
    else if (range > 1.0) return .001;
    else if (range > 0.1) return .0001;
    else if (range > 0.01) return .00001;
    else if (range > 0.001) return .000001;
    else if (range > 0.0001) return .0000001;
    else if (range > 0.00001) return .00000001;
    return .00000001;

  }

  static final long[] smallIntervals = new long[] {1, 2, 4, 8, 16, 20, 40, 80, 200, 400, 800, 2000, 4000, 8000, 20000, 40000, 80000, 200000, 400000, 800000};
  static final long[] tickIntervals = new long[] {1, 2, 5, 10, 15, 20, 25, 50, 100, 200, 250, 500, 1000, 2000, 2500, 5000, 10000, 20000, 25000, 50000, 100000, 200000, 250000,
    500000, 1000000, 2000000, 2500000, 5000000, 10000000, 20000000, 25000000, 50000000, 100000000,
    200000000, 250000000, 500000000, 1000000000};

  protected List<Long> getNiceMultiples(long val)
  {
    ArrayList div = new ArrayList();
    int idx = 0;
    // Values above 1,000,000 start at index 0. Smaller values skip divisors above their own
    // decade.
    if (val <= 100) idx=40;
    else if (val <= 1000) idx = 36;
    else if (val <= 10000) idx = 32;
    else if (val <= 100000) idx = 28;
    else if (val <= 1000000) idx = 24;
    for(int i=idx; i < minorDivisors.length; i++) 
    {
      // Only exact divisors no larger than the value are kept, in table order.
      if (minorDivisors[i] <= val && val%minorDivisors[i]==0)
        div.add(Long.valueOf(minorDivisors[i]));
    }
    return div;
  }
  

  /** Rounds to the tick interval */ 
  public double roundToTick(double val) 
  { 
    // The second rounding clears floating-point residue left by roundTo.
    val = com.melsanex.common.Util.roundTo(val, getTickSpacing());
    val = com.melsanex.common.Util.round(val, 9); // round to 9 decimal places
    return val;
  }

  /** Rounds to a tenth of the tick interval */ 
  public double roundToMinorTick(double val) 
  { 
    val = com.melsanex.common.Util.roundTo(val, getTickSpacing()/10.0);
    val = com.melsanex.common.Util.round(val, 9); // round to 9 decimal places
    return val;
  }

  protected List computeIntervals(int ticks, double minorInterval, double majorInterval, int pointIndex)
  {
    double smi, lmi;
    // When there are many minor ticks, the steps grow. Example: 600 ticks uses five and ten times
    // the minor interval. The first value is the new minor step, the second the new major step.
    if (ticks > 10000000)
    {
      smi = minorInterval*100000;
      lmi = minorInterval*10;
      smi = com.melsanex.common.Util.round(smi, pointIndex);
      lmi = com.melsanex.common.Util.round(lmi, pointIndex);
      return com.melsanex.common.Util.toList(new Double[] {smi, lmi});
    }
    else if (ticks > 1000000)
    {
      smi = minorInterval*10000;
      lmi = minorInterval*10;
      smi = com.melsanex.common.Util.round(smi, pointIndex);
      lmi = com.melsanex.common.Util.round(lmi, pointIndex);
      return com.melsanex.common.Util.toList(new Double[] {smi, lmi});
    }
    else if (ticks > 100000)
    {
      smi = minorInterval*1000;
      lmi = minorInterval*10;
      smi = com.melsanex.common.Util.round(smi, pointIndex);
      lmi = com.melsanex.common.Util.round(lmi, pointIndex);
      return com.melsanex.common.Util.toList(new Double[] {smi, lmi});
    }
    else if (ticks > 10000)
    {
      smi = minorInterval*100;
      lmi = minorInterval*10;
      smi = com.melsanex.common.Util.round(smi, pointIndex);
      lmi = com.melsanex.common.Util.round(lmi, pointIndex);
      return com.melsanex.common.Util.toList(new Double[] {smi, lmi});
    }
    else if (ticks > 1000)
    {
      smi = minorInterval*10;
      lmi = minorInterval*10;
      smi = com.melsanex.common.Util.round(smi, pointIndex);
      lmi = com.melsanex.common.Util.round(lmi, pointIndex);
      return com.melsanex.common.Util.toList(new Double[] {smi, lmi});
    }
    else if (ticks > 500)
    {
      smi = minorInterval*5;
      lmi = minorInterval*10;
      smi = com.melsanex.common.Util.round(smi, pointIndex);
      lmi = com.melsanex.common.Util.round(lmi, pointIndex);
      return com.melsanex.common.Util.toList(new Double[] {smi, lmi});
    }
    else
    {
      return com.melsanex.common.Util.toList(new Double[] {minorInterval, majorInterval});
    }
  }

  public void layout()
  {
    // The flag is cleared before any work so getTickSpacing calls made during this layout return
    // at once.
    if (!needsLayout || height <= 10) return;
    needsLayout = false;

    ValuePoint ai = calcInterval(getDisplayMin(), getDisplayMax());
    interval = ai;
    // A zero interval would never move m down, so the walk below could not end.
    if (ai.valueY == 0 || ai.valueX == 0) return;

    double max = roundToTick(getDisplayMax());
    double min = roundToTick(getDisplayMin());
    
    // If the layout stops here, the previous ticks and labels stay in place.
    if (!isFiniteValue(max) || !isFiniteValue(min)) return;
    if (Math.abs(max-min) < 0.00000001) return;

    // m starts at the first minor multiple at or above max, and M at the first major multiple. A
    // label is placed only where m equals M exactly, so both are rounded to the same decimals.
    double m = ai.valueY*Math.ceil(max/ai.valueY); // round up for top value
    double M = ai.valueX*Math.ceil(max/ai.valueX);
    int point = ai.pixelIndex+2;
    M = com.melsanex.common.Util.round(M, point);
    m = com.melsanex.common.Util.round(m, point);

    double range = max-min;
    int ticks = (int)Math.floor(range/ai.valueY);
    List divs = computeIntervals(ticks, ai.valueY, ai.valueX, point);
    double minorInterval = ((Double)divs.get(0)).doubleValue();
    double majorInterval = ((Double)divs.get(1)).doubleValue();
    // A layout that is too large is given up before the lists are cleared, so the previous ticks
    // and labels stay.
    int maxIts = (int)Math.floor(range/minorInterval)+10;
    if (maxIts > 100000)
    {
      com.melsanex.common.Util.log.warning("VerticalAxis::layout() maxIterations too high! $maxIterations minorInterval: $minorInterval majorInterval: $majorInterval decimalPlaces: ${ai.decimalPlaces} minValue: $min maxValue: $max value: $value majorValue: $majorValue");
      return; // just abort the layout
    }

    majorTickPositions.clear();
    labels.clear();
    
    // No ticks in this case, so just return
    if (ticks == 0 || range == 0) return;
    
    double y = valueToY(m);
    double bottom = height - 6;
    double lastLabelY = -1000;
    double lastTickY = -1000;
    int count=0;

    // The walk goes down from the top value, one minor step per pass.
    while (m >= min)
    {  
      // Only draw tick if between top/bottom of axis
      boolean draw = (y >= 4 && y < bottom && y > lastTickY + 4);
      // Ticks must be at least 4 px from the top and above bottom-6. Non-inverted ticks also need
      // 4 px of gap from the last tick, and inverted ones skip that gap check.
      if (inverted) draw = (y >= 4 && y < bottom);
      if (draw)
      {
        majorTickPositions.add(Double.valueOf(y));
        lastTickY = y;
      }

      // Only draw label if there's enough space
      if (m == M)
      {
        double ly = y+labelHeight/2.0-1;
        // A label needs a gap of one label height plus 8 px from the previous one. Inverted, y
        // falls as m falls, so the comparison flips after the first label.
        boolean draw2 = ly > lastLabelY+labelHeight+8;
        if (inverted && lastLabelY != -1000)
          draw2 = (ly < lastLabelY+labelHeight+8);
        if (draw2)
        {
          // values closer to zero than one tick are shown as zero
          if (Math.abs(m) < getTickSpacing()) m = 0.0;
          // Values closer to zero than one tick have been set to 0 just above, so floating-point
          // residue shows as zero.
          String lab = formatValue(m);
          labels.add(new SortableTextLabel(y, lab, labelStyle));
          lastLabelY = ly;
          lastTickY = y;
          // At more than 200 labels the layout stops and keeps what it has so far.
          if (labels.size() > 200)
          {
            com.melsanex.common.Util.log.warning("********* Too Many Gridlines! ************");
            com.melsanex.common.Util.log.warning("${ai.interval} ${ai.minorInterval} ${ai.decimalPlaces}");
            com.melsanex.common.Util.log.warning("Max Value: $max Min Value: $min");
            com.melsanex.common.Util.log.warning("********* Too Many Gridlines! End ************");
            return;
          }
        }
      }
      // Once m reaches M, M steps down one major interval to the next label value.
      if (m<=M) M = com.melsanex.common.Util.round(M - majorInterval, point);
      m -= minorInterval;
      m=com.melsanex.common.Util.round(m,point);
      y = valueToY(m);
      // This hard stop ends the loop if rounding keeps m from dropping below min.
      if (count++ > maxIts)
      {
        com.melsanex.common.Util.log.warning("VerticalAxis::layout() too many iterations! max: $maxIterations minorInterval: $minorInterval majorInterval: $majorInterval decimalPlaces: ${ai.decimalPlaces} minValue: $min maxValue: $max value: $value majorValue: $majorValue");
        break; // stop once the iteration limit is passed
      }
    }
  }

  /** Width of the text in the label font */
  protected double textWidth(String val)
  {
    return labelStyle.getFontMetrics().stringWidth(val);
  }

  /** Return the required width for the current axis based on min/max values */
  public double getRequiredWidth()
  {
    return computeRequiredWidth(getDisplayMin(), getDisplayMax());
  }

  public double computeRequiredWidth(double min, double max)
  {
    // The stored interval fits the displayed range only. Another min/max gets a freshly computed
    // interval below.
    ValuePoint ai = interval;
    // Make sure we have valid interval values if min/max are different from currently displayed range
    if (min != getDisplayMin() || max != getDisplayMax())
      ai = calcInterval(min, max);
      
    double top = calcTopLabel(ai, max);
    String str = formatValue(top);
    double labelWidth = textWidth(str);
    // The bottom label is measured only for negative minimums, where the minus sign can make it
    // the wider one.
    if (min < 0)
    {
      double bottom = calcBottomLabel(ai, min);
      str = formatValue(bottom);
      double w = textWidth(str);
      labelWidth = (w > labelWidth ? w : labelWidth);
    }
    // Label width plus padding: 12 px for SIMPLE, 13 px for other styles.
    if (chart.getAxisStyle() == Enums.AxisStyle.SIMPLE)
      return labelWidth + 12;
    return labelWidth + 13;
  }

  protected double calcTopLabel(ValuePoint ai, double max)
  {
    // With no usable major interval, 9999 stands in only when the range is zero. Otherwise max
    // itself is measured.
    if (Math.abs(ai.valueX) <= 0.00000001 || !isFiniteValue(ai.valueX))
    {
      return getRange() == 0 ? 9999 : max;
    }
    if (!isFiniteValue(max))
    {
      com.melsanex.common.Util.log.warning("_calcTopLabel() invalid top value: $top");
      return 9999;
    }
    try
    {
      double first = ai.valueX * Math.floor(max / ai.valueX);
      // !(y0 >= 5) is also true for NaN, which drops the label one interval as well.
      double y0 = valueToY(first);
      // Don't show if too close to top
      if (!(y0 >= 5)) first -= ai.valueX;
      return first;
    }
    catch(Exception exc)
    {
      com.melsanex.common.Util.log.warning("_calcTopLabel exception: $exc $top ${axis.interval}");
      exc.printStackTrace();
      return getRange() == 0 ? 9999 : max;
    }
  }

  protected double calcBottomLabel(ValuePoint ai, double min)
  {
    if (Math.abs(ai.valueX) <= 0.00000001 || !isFiniteValue(ai.valueX))
    {
      return getRange() == 0 ? 9999 : min;
    }
    if (!isFiniteValue(min))
    {
      com.melsanex.common.Util.log.warning("_calcBottomLabel() invalid bottom value: $bottom");
      return 0;
    }
    if (ai.valueX == 0) return 0;
    try
    {
      double last = ai.valueX * Math.ceil(min / ai.valueX);
      double y0 = valueToY(last);
      // Step up one interval when the label lies near the bottom
      if (!(y0 <= height-5)) last += ai.valueX;
      return last;
    }
    catch(Exception exc)
    {
      com.melsanex.common.Util.log.warning("_calcBottomLabel exception: $exc $bottom ${axis.interval}");
      exc.printStackTrace();
      return getRange() == 0 ? 9999 : min;
    }
  }
  boolean isFiniteValue(double val)
  {
    return Double.isFinite(val);
  }

}
