/*
 * Covers how BarSizeRuleSet keys parse and match, and how a FigureModel holds back its events
 * between nested suspendChanges and resumeChanges calls.
 */
package analysis.model;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;

import edit.ModelEdit;
import undo.EditHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The bar-size visibility rules, and how a pane batches its change events. */
class FigureRulesTest
{
  @Test void barSizeRulesParseAndMatch()
  {
    // Malformed rules are dropped: GTE has no size and NOPE is not a rule name, which leaves an
    // empty set.
    assertTrue(BarSizeRuleSet.parse("GTE,NOPE|5m").isEmpty());
    // An empty set matches every bar size.
    assertTrue(new BarSizeRuleSet().matches(BarSize.day(1)));

    // At most one minute, or the wrapped range: up to an hour or from a day
    BarSizeRuleSet rules = BarSizeRuleSet.parse("LTE|1m,RANGE|1D|60m");
    assertEquals("LTE|1m,RANGE|1D|60m", rules.buildKey());
    // buildKey writes back the text it was parsed from, and parsing that text gives an equal set.
    assertEquals(rules, BarSizeRuleSet.parse(rules.buildKey()));
    assertTrue(rules.matches(BarSize.minute(1)));
    assertTrue(rules.matches(BarSize.minute(60)));
    // 120 minutes lies between the range's two ends, so no rule matches it.
    assertFalse(rules.matches(BarSize.minute(120)));
    assertTrue(rules.matches(BarSize.day(1)));
    // A tick bar matches neither the minute rule nor the time range.
    assertFalse(rules.matches(BarSize.of(BarSizeType.TICK, 1, 0)));

    BarSizeRuleSet reversal = BarSizeRuleSet.parse("EQUALS|REVERSAL:4:2");
    assertTrue(reversal.matches(BarSize.of(BarSizeType.REVERSAL, 4, 2)));
    // EQUALS needs both reversal parameters to agree, so 4:3 fails.
    assertFalse(reversal.matches(BarSize.of(BarSizeType.REVERSAL, 4, 3)));
  }

  @Test void paneBatchesEventsWhileSuspended()
  {
    FigureModel pane = new FigureModel(-1, true);
    // Assigned by hand so postEdit below has a history to record in; the field is reachable from
    // this package.
    pane.editHistory = new EditHistory();
    List<String> events = new ArrayList<>();
    pane.addListener(new ModelChangeListener()
    {
      @Override public void onModelsRemoved(List models) { events.add("removed " + models); }
      @Override public void onModelsUpdated(List models) { events.add("updated " + models); }
      @Override public void onModelsAdded(List models) { events.add("added " + models); }
      @Override public void onModelMovedToTop(long id) {}
      @Override public void onModelMovedToBottom(long id) {}
    });
    BaseModel a = AnalysisModelDirectoryTest.line("1", 1000, 10, 2000, 12);
    BaseModel b = AnalysisModelDirectoryTest.line("2", 1000, 10, 2000, 12);
    pane.addModel(a);
    assertEquals(List.of("added [1]"), events);

    events.clear();
    pane.suspendChanges();
    pane.suspendChanges();
    pane.addModel(b);
    pane.removeModel(a);
    pane.postEdit(new ModelEdit(b, b.copy()));
    pane.resumeChanges();
    // Suspension nests, so the first resume still holds everything back.
    assertTrue(events.isEmpty());
    pane.resumeChanges();
    // Events come grouped by kind, removed before added before updated, and not in call order,
    // which added 2 before removing 1.
    assertEquals(List.of("removed [1]", "added [2]", "updated [2]"), events);
  }
}
