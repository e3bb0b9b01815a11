/*
 * A chart figure that runs one study. writeTo and readFrom extend the base map with the study's
 * vendor and id, and with the overlay position when it is not FULL. The descriptor found from the
 * vendor and id supplies the name and, on first use, the Study object. copyTo duplicates the
 * configuration field by field for copy and clone. Bar sizes, instruments and custom inputs are
 * read from studySettings, and createAggregateFilter makes a range filter when any tick, range,
 * volume or point-and-figure option is on.
 */
package analysis.model;

import com.melsanex.platform.common.Enums.ModelType;
import com.melsanex.platform.common.Enums.OverlayPosition;
import com.melsanex.platform.common.PlatformDefaults;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.StrategyPanelSettings;
import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.AggregateFilter;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.ui.draw2.graph.DrawableArea;
import com.melsanex.platform.ui.draw2.graph.AxisConfig;
import com.melsanex.platform.ui.draw2.graph.Graph;

import app.ui.ChartItem;
import app.ui.DefaultSeries;
import input.CustomInput;
import aggregate.RangeAggregateFilter;
import com.melsanex.common.Util;
import com.melsanex.platform.sdk.study.Study;
import studies.StudyFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StudyModel extends BaseModel {
	private String name;
	private String shortName;
	private Settings studySettings = new Settings();
	private StrategyPanelSettings panelSettings = new StrategyPanelSettings();
	private Map properties = new HashMap(1);
	private Map initialProperties;
	private List items = new ArrayList();
	private BarSize barSize;
	private MWInstrument instrument;
	private boolean enabled = true;
	/**
	 * Both defaults are read from PlatformDefaults once, when the model is constructed.
	 */
	private boolean realTime = PlatformDefaults.isRealTime();
	private boolean manual = false;
	private boolean autoScale = PlatformDefaults.isAutoScale();
	private Boolean overlayFlag = null;
	private boolean frozen = false;

	private boolean initialized = false;
	
	private boolean tickEnabled = false;
	private int tickCount = 100;

	private boolean rangeEnabled = false;
	private boolean volumeEnabled = false;
	private float rangeSize = 100;
	private boolean pointFigureEnabled = false;
	private float volumeSize = 500;

	private String description;

	private Object currentValue;
	/**
	 * These cached sizes are cleared whenever the overlay position changes, so they are recomputed
	 * for the new position.
	 */
	private Double cachedWidth, cachedHeight;
	private OverlayPosition overlayPosition = OverlayPosition.FULL;
	private boolean hidden2 = false;
	private StudyInfo studyInfo;
	private boolean locked2 = false;

	public StudyModel() {}

	public StudyModel(Map m) {
		readFrom(m);
	}

	@Override
	public void writeTo(Map m) {
		super.writeTo(m);
		if (studyInfo != null) {
			m.put("vendor", studyInfo.getVendor());
			m.put("study", studyInfo.getId());
		}
		// FULL is not written, and readFrom keeps the field's FULL default when the entry is
		// missing.
		if (overlayPosition != OverlayPosition.FULL) m.put("overlay", overlayPosition.name());
	}

	@Override
	public void readFrom(Map m) {
		super.readFrom(m);
		if (m.containsKey("study")) {
			studyInfo = StudyFactory.getDescriptor(Util.asString(m.get("vendor")), Util.asString(m.get("study")));
			// An unknown vendor and id pair leaves the descriptor null, which also makes the name
			// null.
			name = studyInfo == null ? null : studyInfo.getName();
		}
		// valueOf throws for a name that is not an OverlayPosition constant.
		if (m.containsKey("overlay")) overlayPosition = OverlayPosition.valueOf(Util.asString(m.get("overlay")));
	}

	public BarSize getBarSize() {
		return barSize;
	}

	public MWInstrument getInstrument() {
		return instrument;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Returns properties. getInitialProperties below returns initialProperties.
	 */
	public Map getProperties() {
		return properties;
	}

	public Map getInitialProperties() {
		return initialProperties;
	}

	public String getTitle() {
		return null;
	}

	@Override
	public ModelType getModelType() {
		return ModelType.STUDY;
	}

	public OverlayPosition getOverlayPosition() {
		return overlayPosition;
	}

	public void setOverlayPosition(OverlayPosition overlayPosition) {
		if (overlayPosition == this.overlayPosition) return;
		this.overlayPosition = overlayPosition;
		this.cachedWidth = this.cachedHeight = null;
	}

	public String getName() {
		return name;
	}

	public String getShortName() {
		return shortName;
	}

	public String formatLabel(AxisConfig ctx, String s) {
		return null;
	}

	public AggregateFilter createAggregateFilter(Ticker ticker) {
		// Only rangeEnabled, tickCount, rangeSize and volumeSize reach the filter. The tick,
		// volume and point-and-figure flags only decide whether a filter is made.
		if (rangeEnabled || tickEnabled || volumeEnabled || pointFigureEnabled) return new RangeAggregateFilter(rangeEnabled, tickCount, rangeSize, volumeSize, new Consumer<Tick>() {
			@Override
			public void accept(Tick t) {
				// Ticks are not forwarded anywhere
			}
		}, ticker);
		// With none of the four options on, the caller gets no filter.
		return null;
	}
	
	@Override
	public StudyModel copyTo(BaseModel gm) {
		super.copyTo(gm);
		// gm must be a StudyModel, or this cast throws ClassCastException after the base fields
		// are already copied.
		StudyModel m = (StudyModel)gm;
		m.overlayPosition = overlayPosition;
		m.cachedWidth = cachedWidth;
		m.cachedHeight = cachedHeight;
		m.barSize = barSize;
		m.instrument = instrument;
		m.description = description;
		m.initialized = initialized;
		m.manual = manual;
		m.rangeEnabled = rangeEnabled;
		m.tickEnabled = tickEnabled;
		m.frozen = frozen;
		m.enabled = enabled;
		m.overlayFlag = overlayFlag;
		m.pointFigureEnabled = pointFigureEnabled;
		m.volumeEnabled = volumeEnabled;
		m.hidden2 = hidden2;
		m.realTime = realTime;
		m.tickCount = tickCount;
		m.rangeSize = rangeSize;
		m.volumeSize = volumeSize;
		m.name = name;
		m.shortName = shortName;
		m.studyInfo = studyInfo;
		// Both maps are copied, so edits to the copy's properties do not reach this model.
		// A null initialProperties stays null. Fields not listed, such as studySettings and
		// items, keep whatever gm already holds.
		m.initialProperties = initialProperties == null ? null : new HashMap(initialProperties);
		m.properties = new HashMap(properties);
		return m;
	}

	@Override
	public StudyModel copy() {
		return copyTo(new StudyModel());
	}

	public List getBarSizes() {
		List list = new ArrayList();
		// The model's own bar size comes first, then each distinct non-null size from the
		// settings, compared by equals.
		if (barSize != null) list.add(barSize);
		for (Iterator i = studySettings.getBarSizes().iterator(); i.hasNext();) {
			String key = (String)i.next();
			BarSize s = studySettings.getBarSize(key);
			if (!list.contains(s) && s != null) list.add(s);
		}
		return list;
	}

	public List getInstruments() {
		List list = new ArrayList();
		for (Iterator i = studySettings.getInstruments().iterator(); i.hasNext();) {
			String key = (String)i.next();
			Instrument s = studySettings.getInstrument(key);
			// Unknown keys that give null and repeated instruments are skipped.
			if (s != null && !list.contains(s)) list.add(s);
		}
		return list;
	}

	public boolean hasCustomInputs() {
		for (Iterator i = studySettings.getInputs().iterator(); i.hasNext();) {
			String key = (String)i.next();
			// The loop stops at the first input that is a CustomInput.
			if (studySettings.getInput(key) instanceof CustomInput) return true;
		}
		return false;
	}

	@Override
	public ChartItem createRenderer(DrawableArea area) {
		// The area must be a Graph, or the cast throws ClassCastException.
		return new DefaultSeries(this, (Graph) area);
    }

	@Override
	public Object clone() {
		// clone returns copy(), and copyTo does not carry the study over, so a clone builds its
		// own Study on its first getStudy call.
		return copy();
	}

	private Study study;

	/** The study the model describes, made from its descriptor on first use; null without one */
	public Study getStudy() {
		// A null result is not stored, so each later call asks the factory again.
		if (study == null) study = StudyFactory.createStudy(studyInfo);
		return study;
	}

}
