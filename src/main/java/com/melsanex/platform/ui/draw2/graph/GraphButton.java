/*
 * A small clickable button drawn on a graph, built with either an icon or a path, plus a handler
 * that runs on release. Callers test `bounds` themselves and forward mouse presses and releases to
 * it. `onMouseReleased` calls the handler before `release` clears the pressed flag. `draw` paints
 * only the icon form; with no icon it draws nothing.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.ui.util.FXIcon;
import com.melsanex.platform.ui.draw.DrawHelper;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javafx.scene.input.MouseEvent;

public class GraphButton implements DrawHelper {
  Color normalColor = gray(220);
  Color hoverColor = gray(50);
  boolean pressed = false;
  boolean hovered = false;
  double dragOffsetX = 0, dragOffsetY = 0;
  double scale = 1;

  ButtonHandler handler;

  /**
   * The default size is 24 by 24 at the origin. `setLocation` keeps this size, while `setPath`
   * replaces it.
   */
  Rectangle2D bounds = rect(0, 0, 24, 24);
  double padding = 4;
  AxisConfig owner;

  Path2D path;
  FXIcon icon;

  public GraphButton(AxisConfig owner, FXIcon icon, ButtonHandler handler) {
    this.owner = owner;
    this.icon = icon;
    this.handler = handler;
  }

  public GraphButton(AxisConfig owner, Path2D path, ButtonHandler handler) {
    this.owner = owner;
    this.path = path;
    this.handler = handler;
  }

  public Point2D getLocation() { return point(bounds.getX(), bounds.getY()); }

  /**
   * Only the corner moves; width and height are carried over from the current bounds.
   */
  public void setLocation(Point2D pt) {
    bounds = rect(pt.getX(), pt.getY(), bounds.getWidth(), bounds.getHeight());
  }

  public Color getColor() {
    return normalColor;
  }

  public void setColor(Color color) {
    normalColor = color;
  }

  /**
   * The icon gets the bounds shrunk by `padding` in both directions, shifted down by `padding`
   * minus one. With padding 4 and 24x24 bounds it gets a 20x20 area starting 3 pixels below the
   * top. The translate is undone afterwards so the shared graphics origin is left as it was.
   */
  public void draw(FXGraphics2D g) {
    FXIcon i = icon;
    if(i != null) {
      double h = bounds.getHeight() - padding;
      double y = bounds.getY() + padding - 1;
      g.translate(bounds.getX(), y);
      i.draw(g, bounds.getWidth() - padding, h, 24);
      g.translate(-bounds.getX(), -y);
      return;
    }
  }

  /**
   * The new size is the path's integer bounding box times `scale`, and the location is kept. A
   * null path throws here.
   */
  public void setPath(Path2D path) {
    this.path = path;
    Rectangle pb = path.getBounds();
    bounds = rect(bounds.getX(), bounds.getY(), pb.getWidth()*scale, pb.getHeight()*scale);
  }

  public void onMousePressed(MouseEvent ev) {
    pressed = true;
    updateState();
  }

  public void onMouseReleased(MouseEvent ev) {
    // The handler runs before the pressed state is cleared, so `pressed` is still true while it
    // runs.
    if(handler != null) handler.onReleased(ev);
    release();
  }

  public void release() {
    // A release with no recorded press does nothing, so `updateState` runs only on a real change.
    if(!pressed) return;
    pressed = false;
    updateState();
  }

  public void updateState() {
  }
}
