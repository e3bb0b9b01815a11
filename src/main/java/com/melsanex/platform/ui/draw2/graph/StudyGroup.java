/*
 * Shows several study graphs in one area with a strip of tabs along the bottom, drawing only the
 * selected study above the strip. `updateTabs` builds the tab list from the graphs, keeping the
 * earlier order by study name. `layoutTabs` sizes the selected study, places the corner buttons
 * and fills `_visible` outward from the selected tab with as many tabs as fit. When tabs are
 * hidden, a split button appears that jumps to the next hidden one. `startDrag`, `updateDrag` and
 * `dropTab` run in that order, share the drag fields, and reorder both tab lists and the chart
 * panel's graphs.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Enums;
import com.melsanex.common.Palette;
import com.melsanex.common.Util;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.ui.draw.DrawHelper;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseEvent;

class StudyGroup implements Destroyable, DrawHelper {
  /**
   * This is the height of the tab strip and of every tab.
   */
  final static double TAB_HEIGHT = 32.0;
  Rectangle2D _bounds = rect(0, 0, 0, 0);
  Rectangle2D _bottomTabBounds = rect(0, 0, 0, 0);
  StudyGraph _selected;
  AxisConfig _gc;
  /**
   * Study names in tab order, saved by `reorderFrom` and used by `updateTabs` when no tabs exist
   * yet.
   */
  List _names = new ArrayList();
  /**
   * All tabs in order. `_visible` is the subset that fits in the strip, in the same relative
   * order, and is rebuilt by `layoutTabs`.
   */
  List _tabs = new ArrayList();
  List _visible = new ArrayList();

  List _buttons = new ArrayList();
  GraphButton _splitButton;
  StudyTab _dragTab;
  Point2D _dragPoint;
  /**
   * The insert position in `_visible` for the dragged tab. A negative value means no drop target,
   * and a value equal to `_visible.size()` means after the last visible tab.
   */
  int _dropIndex = -2;

  public StudyGroup(AxisConfig gc) {
    _gc = gc;
    // Ungrouping turns grouping off in the axis config and asks for a full relayout.
    _buttons.add(new GraphButton(gc, Enums.Icon.UNGROUP_STUDIES, ev -> {
      _gc.setGroupStudies(false);
      _gc.updateLayout(true, true);
    }));
    _splitButton = new GraphButton(gc, Enums.Icon.SEPARATOR, ev -> showNextHiddenTab(ev.getX(), ev.getY()));
    // Zero padding lets the separator icon fill the whole button.
    _splitButton.padding = 0;
  }

  double getPreferredHeight() {
    return 100;
  }

  public Rectangle2D getBounds() {
    return _bounds;
  }

  public void setBounds(Rectangle2D bounds) {
    _bounds = bounds;
  }

  public int getSelectedIndex() {
    // If the selected study has no tab, the result is 0 rather than -1.
    if (_selected == null) return -1;
    for (int i = 0; i < _tabs.size(); i++) {
      StudyTab tab = (StudyTab)_tabs.get(i);
      if (tab.study == _selected) return i;
    }
    return 0;
  }

  public void selectTab(int idx) {
    if (idx < 0 || idx >= _tabs.size()) return;
    _selected = ((StudyTab)_tabs.get(idx)).study;
  }

  StudyGraph getSelectedStudy() {
    return _selected;
  }

  void setSelectedStudy(StudyGraph study) {
    _selected = study;
  }

  /**
   * Copies another group's tab order by study name. The names are always saved, so a group with no
   * tabs yet can apply them later in `updateTabs`. Existing tabs are reordered only when both
   * groups have the same tab count.
   */
  void reorderFrom(StudyGroup grp) {
    _names.clear();
    for (StudyTab tab : (List<StudyTab>)grp._tabs) {
      _names.add(tab.study.getStudyName());
    }
    if (_tabs.isEmpty()) return;
    if (grp._tabs.size() != _tabs.size()) {
      Util.log.warning("StudyGroup::reorderFrom() tab lengths are not the same " + grp._tabs.size() + " " + _tabs.size());
      return;
    }
    List temp = new ArrayList(_tabs);
    _tabs.clear();
    // `_visible` stays empty until the next `layoutTabs`.
    _visible.clear();
    for (StudyTab tab : (List<StudyTab>)grp._tabs) {
      // If no remaining tab has the same name, the first remaining tab is taken, so every tab is
      // still placed exactly once.
      StudyTab ntab = (StudyTab)temp.getFirst();
      for (StudyTab nt2 : (ArrayList<StudyTab>)temp) {
        if (Util.isEqual(nt2.study.getStudyName(), tab.study.getStudyName())) {
          ntab = nt2;
          break;
        }
      }
      temp.remove(ntab);
      _tabs.add(ntab);
    }
  }

  @Override
  public void destroy() {
    for (StudyTab tab : (List<StudyTab>)_tabs) tab.destroy();
  }

  void showNextHiddenTab(double x, double y) {
    if (_visible.size() == _tabs.size()) return;
    // Otherwise the first hidden tab after the last visible one is selected, so the strip moves on
    // to it.
    int i = _tabs.indexOf(_visible.getLast());
    // The search wraps around. With 5 tabs and the last visible tab at index 3, indices 4, 0, 1
    // and 2 are tried in turn.
    for (int n = 1; n < _tabs.size(); n++) {
      StudyTab tab = (StudyTab)_tabs.get((i + n) % _tabs.size());
      if (_visible.contains(tab)) continue;
      _selected = tab.study;
      _gc.updateLayout(true, true);
      return;
    }
  }

  public void onMousePressed(MouseEvent ev) {
    for (GraphButton gb : (List<GraphButton>)_buttons) {
      // Each button containing the point gets the press; the click handler later delivers the
      // release.
      if (gb.bounds.contains(ev.getX(), ev.getY())) gb.onMousePressed(ev);
    }
    if (_splitButton.bounds.contains(ev.getX(), ev.getY())) _splitButton.onMousePressed(ev);
  }

  public void onMouseClicked(MouseEvent ev) {
    // A click on a different visible tab selects it and relays out. A click on the selected tab
    // falls through to the buttons, whose handlers run on release.
    if (_bottomTabBounds.contains(ev.getX(), ev.getY())) {
      for (StudyTab tab : (List<StudyTab>)_visible) {
        if (tab.bounds.contains(ev.getX(), ev.getY()) && _selected != tab.study) {
          _selected = tab.study;
          _gc.updateLayout(true, true);
          return;
        }
      }
      for (GraphButton gb : (List<GraphButton>)_buttons) {
        if (gb.bounds.contains(ev.getX(), ev.getY())) gb.onMouseReleased(ev);
      }
      if (_splitButton.bounds.contains(ev.getX(), ev.getY())) _splitButton.onMouseReleased(ev);
    }
  }

  /**
   * Tab order comes from the current tabs' names if there are any, otherwise from the names saved
   * by reorderFrom. Studies not named there are appended in the given order. Every entry except
   * the main graph must be a StudyGraph.
   */
  void updateTabs(List studies) {
    // The method works on a copy, so removing the main graph leaves the caller's list as it was.
    studies = new ArrayList(studies);
    studies.remove(_gc.getChartPanel().getMainGraph()); // remove main graph
    List temp = new ArrayList(_names);
    // Names of existing tabs take priority over the saved names.
    if (!_tabs.isEmpty()) {
      temp.clear();
      for (StudyTab tab : (List<StudyTab>)_tabs) temp.add(tab.study.getStudyName());
    }
    _names.clear();
    // Old tabs are destroyed before new ones are made, so they stop listening to their studies.
    for (StudyTab tab : (List<StudyTab>)_tabs) tab.destroy();
    _tabs.clear();
    List grp = new ArrayList();
    // Each name takes the first unused study with that name, so studies sharing a name all get
    // tabs in order.
    for (String name : (ArrayList<String>)temp) {
      for (Graph f : (ArrayList<Graph>)studies) {
        StudyGraph sg = (StudyGraph)f;
        if (!grp.contains(sg) && Util.isEqual(sg.getStudyName(), name)) {
          _tabs.add(new StudyTab(this, sg));
          grp.add(sg);
          break;
        }
      }
    }
    // Studies not matched by name are appended in list order.
    if (studies.size() != _tabs.size()) {
      for (Graph f : (ArrayList<Graph>)studies) {
        if (grp.contains(f)) continue;
        _tabs.add(new StudyTab(this, (StudyGraph)f));
      }
    }
    if (_tabs.isEmpty()) {
      _selected = null;
    }
    else if (_selected == null || findTab(_selected) == null) {
      _selected = ((StudyTab)_tabs.getFirst()).study;
    }
  }

  StudyTab findTab(StudyGraph study) {
    for (StudyTab tab : (List<StudyTab>)_tabs) {
      if (tab.study == study) return tab;
    }
    return null;
  }

  /**
   * A drag starts only on a visible tab; anywhere else the drag state is cleared.
   */
  void startDrag(Point2D pt) {
    for (StudyTab tab : (List<StudyTab>)_visible) {
      if (tab.bounds.contains(pt)) {
        _dragTab = tab;
        _dragPoint = pt;
        return;
      }
    }
    _dragTab = null;
    _dragPoint = null;
    _dropIndex = -1;
  }

  void updateDrag(Point2D pt) {
    StudyTab dt = _dragTab;
    if (dt == null) {
      _dropIndex = -1;
      _dragPoint = null;
      return;
    }
    _dragPoint = pt;
    // A pointer more than 50 pixels above or below the strip clears the drop target but keeps the
    // drag alive.
    if (pt.getY() < _bottomTabBounds.getY() - 50 || pt.getY() > _bottomTabBounds.getMaxY() + 50) {
      _dropIndex = -1;
      return;
    }
    // we're dragging within the bounds
    for (StudyTab tab : (List<StudyTab>)_visible) {
      if (tab.bounds.getX() <= pt.getX() && tab.bounds.getMaxX() >= pt.getX()) {
        // The index comes from the position in _visible of the tab under the pointer, plus one past
        // its centre. If the pointer is over no visible tab, _dropIndex keeps its last value.
        _dropIndex = _visible.indexOf(tab);
        if (pt.getX() > tab.bounds.getCenterX()) _dropIndex++;
        break;
      }
    }
  }

  void dropTab(Point2D pt) {
    StudyTab dt = _dragTab;
    int di = _dropIndex;
    // Nothing moves unless a drag is active and `updateDrag` found a target.
    if (dt != null && di >= 0) {
      // `v` is true when dropping before a visible tab and false when dropping after the last one.
      // `split` is the neighbour the dragged tab is placed beside in both lists.
      boolean v = di < _visible.size();
      StudyTab split = di < _visible.size() ? (StudyTab)_visible.get(di) : (StudyTab)_visible.getLast();
      if (v) {
        int idx = _visible.indexOf(dt);
        _visible.remove(dt);
        // Removing the tab shifts later indices down by one. For visible A,B,C,D with A dragged to
        // 3 (before D), removal leaves B,C,D, `di` becomes 2, and the result is B,C,A,D.
        if (idx < di) di--;
        if (di < 0) di = 0;
        _visible.add(di, dt);
        idx = _tabs.indexOf(dt);
        int splitIndex = _tabs.indexOf(split);
        _tabs.remove(dt);
        // `_tabs` may hold hidden tabs between visible ones, so the position there is taken from
        // `split` rather than from `di`, with the same shift.
        if (idx < splitIndex) splitIndex--;
        if (splitIndex < 0) splitIndex = 0;
        _tabs.add(splitIndex, dt);
      }
      else {
        _visible.remove(dt);
        _visible.add(dt);
        int idx = _tabs.indexOf(dt);
        // For a drop after the last visible tab, the tab goes right after `split` in `_tabs`, or
        // is appended at the end.
        int splitIndex = _tabs.indexOf(split) + 1;
        _tabs.remove(dt);
        if (idx < splitIndex) splitIndex--;
        if (splitIndex < 0) splitIndex = 0;
        if (splitIndex < _tabs.size()) _tabs.add(splitIndex, dt);
        else _tabs.add(dt);
      }
      // The chart panel's order follows: `dt` moves to `split`'s graph index as read before the
      // move, or one past it for an end drop.
      CompositeGraph cp = _gc.getChartPanel();
      int idx = cp.getGraphs().indexOf(split.study);
      if (!v) idx++;
      cp.moveGraph(dt.study, idx);
    }

    // The drag state is cleared whether or not a drop happened.
    _dragTab = null;
    _dragPoint = null;
    _dropIndex = -1;
  }

  public void layoutTabs() {
    // With no tabs the selected study's bounds are left as they were.
    if (_tabs.isEmpty()) return;
    if (_selected == null) _selected = ((StudyTab)_tabs.getFirst()).study;
    StudyGraph study = _selected;
    _gc.getChartPanel();
    // The study gets the group area minus the time axis and the strip. For a 400-pixel-high group
    // and a 30-pixel time axis, that is 400 - 30 - 32 = 338.
    study.setBounds(rect(_bounds.getX(), _bounds.getY(), _bounds.getWidth(), _bounds.getHeight() - _gc.getTimeAxis().getBounds().getHeight() - TAB_HEIGHT));
    _bottomTabBounds = rect(_bounds.getX(), _bounds.getMaxY() - TAB_HEIGHT, _bounds.getWidth(), TAB_HEIGHT);

    int c = 0;
    for (StudyTab tab : (List<StudyTab>)_tabs) {
      if (tab.study == study) {
        c = _tabs.indexOf(tab);
        break;
      }
    }
    StudyTab selectedTab = (StudyTab)_tabs.get(c);

    // `x` starts at the right edge and moves left 32 pixels per button. Each button sits 28 pixels
    // in from its slot edge, centred vertically in the strip.
    double x = _bounds.getMaxX();
    // The running horizontal position of the tabs, starting at the left
    // edge.
    double tabX = _bounds.getX();
    double tabY = _bottomTabBounds.getY();
    for (GraphButton gb : (List<GraphButton>)_buttons.reversed()) {
      gb.setLocation(point(x - 28, tabY + (TAB_HEIGHT - gb.bounds.getHeight()) / 2));
      x -= 32;
    }

    _visible.clear();
    _visible.add(selectedTab);

    // `x` becomes the width left for other tabs: the space left of the buttons minus the selected
    // tab and a 6-pixel gap. For width 500 at x 0 with one button, x is 468, and an 80-pixel
    // selected tab leaves 468 - 80 - 6 = 382.
    x = x - _bounds.getX() - selectedTab.bounds.getWidth() - 6;
    // Tabs left of the selected one are added until one does not fit. Tabs to its right then fill
    // what remains, so the selected tab is always visible.
    for (int i = c - 1; i >= 0; i--) {
      StudyTab tab = (StudyTab)_tabs.get(i);
      if (tab.bounds.getWidth() <= x) {
        if (tab != selectedTab) _visible.add(0, tab);
        x -= tab.bounds.getWidth();
      }
      else break;
    }

    for (int i = c + 1; i < _tabs.size(); i++) {
      StudyTab tab = (StudyTab)_tabs.get(i);
      if (tab.bounds.getWidth() <= x) {
        if (tab != selectedTab) _visible.add(tab);
        x -= tab.bounds.getWidth();
      }
      else break;
    }
    // If tabs are hidden and the split button no longer fits, one more tab is dropped. That is the
    // last one, or the first when the selected tab is last, so the selected tab stays visible.
    if (_visible.size() < _tabs.size() && _splitButton.bounds.getWidth() > x && _visible.size() > 1) {
      int idx = _visible.indexOf(selectedTab);
      if (idx < _visible.size() - 1) _visible.removeLast();
      else _visible.remove(0);
    }

    // Visible tabs are packed left to right from the group's left edge with no gaps.
    for (StudyTab tab : (List<StudyTab>)_visible) {
      tab.bounds = rect(tabX, tabY, tab.bounds.getWidth(), tab.bounds.getHeight());
      tabX += tab.bounds.getWidth();
    }

    if (_visible.size() < _tabs.size()) {
      // The split button sits 6 pixels right of the last visible tab.
      _splitButton.setLocation(point(((StudyTab)_visible.getLast()).bounds.getMaxX() + 6, tabY + (TAB_HEIGHT - _splitButton.bounds.getHeight()) / 2));
    }

    study.layout();
    study.onInit();
  }

  /**
   * Paint order is the strip background, visible tabs, the split button (only when tabs are
   * hidden), the buttons and the selected study. The dragged tab and its drop marker are painted
   * last, on top.
   */
  void draw(FXGraphics2D g) {
    if (_selected == null) return;
    StudyGraph study = _selected;

    g.setColor(gray(30));
    g.fill(_bottomTabBounds);
    for (StudyTab tab : (List<StudyTab>)_visible) {
      tab.draw(g, null);
    }
    if (_visible.size() < _tabs.size()) _splitButton.draw(g);
    for (GraphButton gb : (List<GraphButton>)_buttons) {
      gb.draw(g);
    }
    study.draw(g);
    StudyTab dt = _dragTab;
    Point2D dp = _dragPoint;
    int di = _dropIndex;
    if (dt != null && dp != null) {
      dt.draw(g, dp);
      // With a negative drop index the dragged tab follows the pointer but no marker is drawn.
      if (di < 0) return;

      double y = _bottomTabBounds.getY() + 2;
      double h = _bottomTabBounds.getHeight() - 4;
      double s = 4;
      // The marker is a 4-pixel bar on the boundary where the tab would land, inset 2 pixels from
      // the strip's top and bottom.
      if (di >= _visible.size()) {
        StudyTab stab = (StudyTab)_visible.getLast();
        // No marker is drawn when that boundary touches the selected study's tab.
        if (stab.study == study) return;
        g.setColor(Palette.LIGHT_BLUE);
        g.fill(rect(stab.bounds.getMaxX() - (s / 2), y, s, h));
      }
      else {
        StudyTab stab = (StudyTab)_visible.get(di);
        if (((StudyTab)_visible.get(di)).study == study) return;
        if (di > 0 && ((StudyTab)_visible.get(di - 1)).study == study) return;
        double x = stab.bounds.getX();
        // For the first slot the bar starts at the tab's left edge instead of being centred on it.
        if (di > 0) x -= s / 2;
        g.setColor(Palette.LIGHT_BLUE);
        g.fill(rect(x, y, s, h));
      }
    }
  }
}
