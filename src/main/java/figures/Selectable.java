/*
 * Lets the chart turn one object's selected state on or off.
 */
package figures;

/** A chart object that can be selected; the chart deselects the others when one is selected. */
public interface Selectable
{
  void setSelected(boolean selected);
}
