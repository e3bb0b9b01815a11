/*
 * Base of everything drawn in a drawable area, with update and draw left empty for subclasses to
 * fill in. The dirty flag starts true, so a new figure updates before its first draw. Bar and user
 * events set the flag again, but ticks alone do not. destroy only raises a flag that isDestroyed
 * reports.
 */
package app.ui;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.sdk.common.Bar;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.ui.draw2.graph.DrawableArea;

import app.bars.UserEvent;
import figures.Selectable;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Something drawn in a drawable area. It is dirty while it has to update before it is drawn
 * again; bar, tick and user events make it dirty. changed tells a subclass that its layout is stale.
 */
public class FigureBase implements Destroyable, Selectable
{
  protected DrawableArea area;
  /**
   * The bounds start as an empty rectangle at the origin until a subclass lays itself out.
   */
  protected Rectangle2D bounds = createRect(0, 0, 0, 0);
  protected boolean changed = false;
  protected boolean dirty = true;
  protected boolean selected = false;
  private boolean destroyed = false;

  public FigureBase(DrawableArea area)
  {
    this.area = area;
  }

  public DrawableArea getArea() { return area; }
  public Rectangle2D getBounds() { return bounds; }

  /**
   * Double-precision geometry; a subclass can override these to make other shapes.
   */
  public Rectangle2D createRect(double x, double y, double w, double h) { return new Rectangle2D.Double(x, y, w, h); }
  public Point2D createPoint(double x, double y) { return new Point2D.Double(x, y); }

  /** Brings the layout up to date; nothing to do here */
  public void update() {}

  /** Draws the figure; it draws nothing here */
  public void draw(FXGraphics2D g) {}

  public boolean isVisible() { return true; }
  /** Is it drawn below the bars */
  public boolean isUnderlay() { return false; }
  /** Is it drawn relative to the left of the plot area */
  public boolean isTranslated() { return false; }
  /** Does it have to update before it is drawn again */
  public boolean isUpdatable() { return dirty; }
  public void setDirty(boolean dirty) { this.dirty = dirty; }

  public boolean isSelected() { return selected; }
  @Override
  public void setSelected(boolean selected) { this.selected = selected; }

  public void onBarUpdated(Bar bar, Ticker ticker) { setDirty(true); }
  public void onBarOpened(Bar bar, Ticker ticker) { setDirty(true); }
  public void onBarClosed(Bar bar, Ticker ticker) { setDirty(true); }
  /**
   * Ticks do not dirty the figure; subclasses that draw on every tick override this.
   */
  public void onTick(Tick tick) {}
  public void onUserEvent(UserEvent event) { setDirty(true); }
  /**
   * Updates at once rather than marking the figure dirty.
   */
  public void onRefresh() { update(); }

  @Override
  public void destroy() { destroyed = true; }

  @Override
  public boolean isDestroyed() { return destroyed; }
}
