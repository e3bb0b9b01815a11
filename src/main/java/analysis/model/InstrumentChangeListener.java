package analysis.model;

import com.melsanex.platform.databean.InstrumentListener;

/** The listener the analysis directory keeps on the instruments of its loaded analyses. */
class InstrumentChangeListener implements InstrumentListener
{
}
