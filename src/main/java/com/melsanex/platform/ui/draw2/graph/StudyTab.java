/*
 * One tab in a study group's strip, bound to a study graph. It sizes itself from the study
 * figure's display name. It also listens to the study, rebuilding its label and relaying out the
 * whole group on each notification; `destroy` removes that listener. When drawn at a drag point,
 * the tab is centred on that point instead of on its bounds.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.common.FontUtil;
import com.melsanex.platform.common.themes.Colors;

import text.TextBlock;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

class StudyTab implements Destroyable {
  /**
   * The constructor sets only the size; the group's `layoutTabs` sets the position.
   */
  Rectangle2D bounds;
  TextBlock label;
  String text;
  StudyGraph study;
  Runnable refreshListener;
  final StudyGroup owner;

  StudyTab(StudyGroup owner, StudyGraph study) {
    this.owner = owner;
    bounds = owner.rect(0, 0, 0, 0);
    this.refreshListener = () -> {
      updateLabel();
      owner.layoutTabs();
    };
    this.study = study;
    updateLabel();
    study.getFigure().getStudy().addListener(refreshListener);
  }
  @Override
  public void destroy() {
    study.getFigure().getStudy().removeListener(refreshListener);
  }

  void updateLabel() {
    String newText = study.getFigure().getDisplayName();
    // This compares references, so only the identical string object skips the rebuild.
    if (text != null && text == newText) return;
    text = newText;
    label = owner.createText(newText, owner.createStyle(FontUtil.getDefaultFont(), Colors.white));
    // Width is the text width plus 10, leaving 5 pixels on each side because the label is drawn at
    // x + 5. Height is always the strip height.
    bounds = owner.rect(bounds.getX(), bounds.getY(), label.getWidth() + 10, StudyGroup.TAB_HEIGHT);
  }

  void draw(FXGraphics2D gc, Point2D dp) {
    owner.gray(100);
    Rectangle2D r = bounds;
    if (dp != null) {
      r = owner.rect(dp.getX() - r.getWidth() / 2, dp.getY() - r.getHeight() / 2, r.getWidth(), r.getHeight());
      owner.grayAlpha(100, 150);
    }
    // Only the selected study's tab gets a fill, in translucent gray while it is being dragged.
    // Other tabs show just their label.
    if (study == owner.getSelectedStudy()) {
      gc.setColor(dp == null ? owner.gray(100) : owner.grayAlpha(100, 150)); // used to create the dragged tab
      gc.fill(owner.toShape(r));
    }
    // The label is centred vertically within the strip height.
    label.draw(gc, r.getX() + 5, r.getY() + (StudyGroup.TAB_HEIGHT - label.getHeight()) / 2);
  }
}
