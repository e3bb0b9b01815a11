/*
 * Holds the display state that axes and graphs read while drawing a chart: bar style, scaling
 * mode, price bounds, label size, spacing, and the observable account, bar size, series and
 * reference bar. Time axis, ticker, crosshair and panel width are taken from the owning
 * CompositeGraph, and themes from their static getters. Several answers are fixed, such as no log
 * scale, no inversion and zero offsets. Chart settings come from clone() on the global defaults,
 * whereas time-axis settings and time zone are read from the global defaults on every call.
 * Setting the bar type passes it to each data loader and resets the reference bar.
 */
package com.melsanex.platform.ui.draw2.graph;

import app.bars.DataRequest;
import com.melsanex.common.Util;
import com.melsanex.platform.common.Enums.AxisStyle;
import com.melsanex.platform.common.Enums.BarScheme;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums.Scaling;
import com.melsanex.platform.common.GlobalSettings;
import com.melsanex.platform.common.themes.BarTheme;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.ChartSettings;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.RollSettings;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TimeAxisSettings;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.service.TradingCalendar;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class AxisConfig {
    private GraphPlaceholder placeholder;
    private CompositeGraph chartPanel;
    /**
     * Default gap of 2 returned by getMinBarSpacing; no method in this class assigns it.
     */
    private int barSpacing = 2;
    private BarScheme barScheme = BarScheme.NORMAL;
    private Bar lastBar;
    private BarType barType = BarType.OHLC;
    private BarData barData = BarData.PRICE;
    private boolean crossTradeEnabled;
    private boolean showGrid, showLabels;
    private boolean compact;
    private boolean enabled = true;
    /**
     * Boxed so that null means no bound has been set; the getters return null until the setters
     * are called.
     */
    private Double maxPrice;
    private Double minPrice;
    /**
     * Boxed, but only assigned from the primitive setter, so the unboxing getter never meets null.
     */
    private Double barWidthRatio = 0.8;
    private double gap;
    private double zoomFactor = 1;
    private ChartSettings chartSettings;
    private Scaling scaling = Scaling.AUTO_SCALE;

    /**
     * Observable so that listeners registered through labelSizeProperty see setLabelSize changes;
     * starts at 12.
     */
    private IntegerProperty labelSize = new SimpleIntegerProperty(12);
    private Defaults defaults;
    private boolean showVolume = false;
    private boolean showTime = true;
    private boolean showCrosshair = true;
    private boolean drawPoints = false;

    /**
     * These holders start empty, so getAccount, getBarSize, getSeries and getBar return null until
     * set; the raw ObjectProperty getters let callers bind or listen.
     */
    private ObjectProperty<Account> accountProperty = new SimpleObjectProperty<>();
    private ObjectProperty<BarSize> barSizeProperty = new SimpleObjectProperty<>();
    private ObjectProperty<DataModel.Series> seriesProperty = new SimpleObjectProperty<>();
    private ObjectProperty<Bar> barProperty = new SimpleObjectProperty<>();

    public AxisConfig(CompositeGraph chartPanel, GraphPlaceholder placeholder) {
        this.chartPanel = chartPanel;
        // The cast is needed because clone() returns Object; group-study changes go to this
        // object, not to the global defaults reference.
        chartSettings = (ChartSettings)GlobalSettings.getDefaultChartSettings().clone();
    }

    public void updateLayout(boolean resize, boolean recalc) {
        // Both flags are passed through unchanged; the chart panel decides what a resize or a
        // recalculation does.
        chartPanel.notifyUpdate(resize, recalc);
    }

    public TimeAxis getTimeAxis() {
        return chartPanel.getTimeAxis();
    }

    public CompositeGraph getChartPanel() { return chartPanel; }

    public DataModel.Series getSeries() { return seriesProperty.get(); }

    public ObjectProperty getSeriesProperty() {
        return seriesProperty;
    }

    public ObjectProperty getBarProperty() {
        return barProperty;
    }

    public Bar getBar() { return barProperty.get(); }

    public void setBar(Bar bar) { barProperty.set(bar); }

    public BarData getBarData() {
        return barData;
    }

    public void setBarData(BarData barData) {
        this.barData = barData;
    }

    public boolean isDefaultEnabled() {
        return true;
    }

    public boolean isStudyVisible() {
        return true;
    }

    public boolean isGroupStudies() {
        return chartSettings.isGroupStudies();
    }

    public void setGroupStudies(boolean groupStudies) {
        chartSettings.setGroupStudies(groupStudies);
    }

    public Double getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(Double maxPrice) {
        this.maxPrice = maxPrice;
    }

    public Double getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice = minPrice;
    }

    public double getBarWidthRatio() {
        return barWidthRatio;
    }

    public void setBarWidthRatio(double barWidthRatio) {
        this.barWidthRatio = barWidthRatio;
    }

    public double getGap() {
        return gap;
    }

    public void setGap(double gap) {
        this.gap = gap;
    }

    public BarInput getBarInput() {
        // Always CLOSE, whatever barData or barType are set to.
        return BarInput.CLOSE;
    }

    public RangeModel.Padding createDefaultRange() {
        // A new Padding is built on each call, so callers never share one instance.
        return new RangeModel.Padding(4, true);
    }
    public Scaling getScaling() {
        return scaling;
    }

    public void setScaling(Scaling scaling) {
        this.scaling = scaling;
    }

    public boolean isLogScale() {
        return false;
    }

    public boolean isInverted() {
        return false;
    }

    public ObjectProperty getAccountProperty() {
        return accountProperty;
    }

    public Account getAccount() {
        return accountProperty.get();
    }

    public ObjectProperty getBarSizeProperty() {
        return barSizeProperty;
    }

    public BarSize getBarSize() {
        return barSizeProperty.get();
    }

    public void setBarSize(BarSize barSize) {
        barSizeProperty.set(barSize);
    }

    public ChartSettings getChartSettings() {
        return chartSettings;
    }

    public boolean isAutoScale() {
        // AUTO_SCALE is the initial scaling, so this is true until setScaling picks another mode.
        return getScaling() == Scaling.AUTO_SCALE;
    }

    public boolean isSquareScale() {
        return getScaling() == Scaling.SQUARE;
    }

    public boolean isPriceRangeScale() {
        return getScaling() == Scaling.PRICE_RANGE;
    }

    public boolean isCrosshairShown() {
        // Only the x coordinate is tested, against the -1 sentinel of getCrosshairPoint; both the
        // flag and the pointer position must allow it.
        return showCrosshair && getCrosshairPoint().getX() >= 0;
    }

    /**
     * The crosshair's position: the chart's pointer, (-1, -1) while the pointer is not over it.
     */
    public Point2D getCrosshairPoint() {
        return chartPanel.crosshairPoint;
    }

    public boolean isRelativeScale() {
        return false;
    }

    public double getOffsetTop() {
        return 0;
    }

    public double getOffsetBottom() {
        return 0;
    }

    /**
     * The gap in pixels between neighbouring bars.
     */
    public double getMinBarSpacing() {
        return barSpacing;
    }

    public MWInstrument getInstrument2() {
        // Goes through the chart panel's ticker, so it needs a ticker to be present.
        return getTicker().getInstrument();
    }

    public MWInstrument getCurrentInstrument() { return getInstrument2(); }

    public long getCurrentTime() {
        return TradingCalendar.getCurrentTime();
    }

    public Ticker getTicker() { return chartPanel.getTicker(); }

    public AxisStyle getAxisStyle() { return AxisStyle.SIMPLE; }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isDisabled() {
        return !isEnabled();
    }

    public ChartTheme getChartTheme() {
        return ChartTheme.getTheme();
    }
    public BarTheme getBarTheme() {
        return BarTheme.getTheme();
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isSnapToGrid() {
        return false;
    }

    public boolean isAnimated() {
        return false;
    }

    public boolean isPrinting() {
        return false;
    }

    public Defaults getDefaults() {
        return null;
    }

    public boolean isExtended() {
        return false;
    }

    public boolean isPercentChange() {
        // True only for PERCENT_CHANGE; a null bar type counts as false.
        return barType != null && barType == BarType.PERCENT_CHANGE;
    }

    public BarType getBarType() {
        return barType;
    }

    public int getLabelSize() {
        return labelSize.get();
    }

    public IntegerProperty labelSizeProperty() {
        return labelSize;
    }

    public void setLabelSize(int labelSize) {
        this.labelSize.set(labelSize);
    }

    public double getPanelWidth() {
        // Assumes the main graph is a DrawableArea; any other type fails the cast.
        return ((DrawableArea)chartPanel.getMainGraph()).getSize().getWidth();
    }

    public TimeAxisSettings getTimeAxisSettings() {
        // Read from the global defaults, so changes made to this chart's chartSettings do not
        // reach it.
        return GlobalSettings.getDefaultChartSettings().getTimeAxis();
    }

    public TimeZone getTimeZone2() {
        return GlobalSettings.getDefaultChartSettings().getTimeZone();
    }

    public RollSettings getRollSettings2() {
        return getInstrument2().getRollSettings();
    }

    public void restoreSettings(Map<String, Object> settings) {
        // Only the crossTrade key is read, and it can only switch the flag on: a false or missing
        // entry leaves the previous value.
        if (settings.containsKey("crossTrade") && Util.toBoolean(settings.get("crossTrade"))) {
            crossTradeEnabled = true;
        }
    }
    public Map<String, Object> createSettingsMap() {
        // A new empty HashMap on each call, so no entries, crossTrade included, are written.
        return new HashMap<>();
    }

    public void onDispose() {}

    /** The chart's reference bar (the first visible bar in percent-change mode): the base of percent-change bars */
    public Bar getLastBar() { return getBar(); }

    /** How the price bars are drawn; the chart's loaders derive their bars (Heikin-Ashi, percent change) for it */
    public void setBarType(BarType barType) {
        // Stored before the early return, so the type is kept even while there is no panel or data
        // set.
        this.barType = barType;
        if (chartPanel == null || chartPanel.dataSet == null) return;
        // Each request is matched to its loader by bar size and instrument, so every loaded series
        // rebuilds its bars for the new type.
        for (DataRequest r : (List<DataRequest>)chartPanel.dataSet.getRequests())
            chartPanel.dataSet.getLoader(r.getBarSize(), r.getInstrument()).onBarTypeChanged(barType);
        // The first visible bar is the base of percent-change bars
        TimeAxis ta = chartPanel.getTimeAxis();
        // Math.max turns a negative first visible index into 0; with no bars the reference bar is
        // left unchanged.
        if (!ta.getBars().isEmpty()) setBar(ta.getBar(Math.max(ta.getFirstVisibleIndex(), 0)));
    }
}
