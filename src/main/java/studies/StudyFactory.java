/*
 * Looks up study descriptors in a fixed list and builds studies and their plots from them. Each
 * step passes null on when the step before it found nothing.
 */
package studies;

import com.melsanex.platform.databean.StudyInfo;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.study.Study;

import plots.StudyPlot;
import settings.PlotSettings;

import java.util.List;

/** The studies the platform offers: their descriptors, and the studies and plots made from them. */
public class StudyFactory
{
  /**
   * List.of makes an unmodifiable list holding only the VOLUME descriptor, so every other vendor
   * and id pair returns null.
   */
  private static final List<StudyInfo> descriptors = List.of(new StudyInfo("com.melsanex", "VOLUME", "Volume"));

  /** The descriptor of the vendor's study, or null when there is no such study */
  public static StudyInfo getDescriptor(String vendor, String id)
  {
    for (StudyInfo d : descriptors)
    {
      if (d.getVendor().equals(vendor) && d.getId().equals(id)) return d;
    }
    return null;
  }

  public static Study createStudy(StudyInfo descriptor)
  {
    return descriptor == null ? null : new Study(descriptor);
  }

  /** The study's plot: VOLUME plots the volume of each bar, in whole contracts, large values as K or M */
  public static StudyPlot createPlot(Study study)
  {
    if (study == null || !"VOLUME".equals(study.getInfo().getId())) return null;
    // computeIfAbsent stores new settings under VOLUME, so later calls share one PlotSettings; an
    // existing entry of another type fails the cast.
    PlotSettings settings = (PlotSettings)study.getPlotSettings().computeIfAbsent("VOLUME", k -> new PlotSettings());
    return new StudyPlot("VOLUME", settings, 1, true, Bar::getVolume);
  }
}
