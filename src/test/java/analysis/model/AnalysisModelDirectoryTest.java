/*
 * Drives the static AnalysisModelDirectory with ES analyses whose files go to a fresh temporary
 * folder for each test, and closes whatever is left open afterwards. Some effects arrive through
 * the UI queue, so tests post work and wait with drainUi before they assert.
 */
package analysis.model;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.platform.databean.AnalysisDirectory;
import com.melsanex.platform.databean.AnalysisInfo;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.ui.draw2.graph.CompositeGraph;

import edit.ModelEdit;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import workspace.Workspace;

/** The analysis jobs through AnalysisModelDirectory, with the analyses in a temporary working folder. */
class AnalysisModelDirectoryTest
{
  static final MWInstrument ES = MWInstrument.get("ES");
  @TempDir Path dir;

  /**
   * Set before each test and ahead of any load, so this test's analysis files land in its own
   * temporary folder.
   */
  @BeforeEach void workdir() { System.setProperty("melsanex.workdir", dir.toString()); }
  /**
   * Closing every key stops analyses loaded by one test from leaking into the next through the
   * static directory.
   */
  @AfterEach void closeAll() { for (Object key : AnalysisModelDirectory.getKeys()) AnalysisModelDirectory.closeModel((String)key); }

  /** Waits for the work queued on the JavaFX thread, when the toolkit runs */
  static void drainUi() throws InterruptedException
  {
    CountDownLatch done = new CountDownLatch(1);
    // The countdown queues behind work already posted, so once it runs that work has run;
    // assertTrue fails the test if five seconds pass first.
    UIUtil.invokeLater(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  /** A study pane whose main figure is the VOLUME study */
  static FigureModel addVolumePane(AnalysisModel m)
  {
    StudyModel volume = new StudyModel(Map.of("t", "S", "vendor", "com.melsanex", "study", "VOLUME"));
    // The study takes its id from the price pane's timestamp sequence, and that id becomes the new
    // pane's root id; later lookups by volume.getId() rely on this.
    volume.setId(m.getDefaultModel().nextTimestamp());
    FigureModel pane = new FigureModel(volume.getId(), false);
    m.addModel(pane, null);
    pane.addModel(volume);
    return pane;
  }

  static BaseModel line(String id, long t1, double v1, long t2, double v2)
  {
    // For example, line("7", 1000, 10, 2000, 12) is a figure from (1000, 10) to (2000, 12) that
    // getModelById(7) finds, with the string id read as a number.
    return FigureModel.createModel(Map.of("id", id, "coordinates", Map.of("a", List.of(t1, v1), "b", List.of(t2, v2))));
  }

  @Test void directoryLoadsRenamesPurgesAndDeletes() throws Exception
  {
    AnalysisModel primary = AnalysisModelDirectory.getPrimaryModel(ES);
    // Both lookups return the same instance, and the key joins the instrument and the analysis
    // name with a colon.
    assertSame(primary, AnalysisModelDirectory.loadModel("", ES));
    assertEquals(List.of("ES:Primary Analysis"), AnalysisModelDirectory.getKeys());

    addVolumePane(primary);
    drainUi();
    // Unsaved work makes the directory active; the property reads false only after the save and a
    // drain of the UI queue.
    assertTrue(AnalysisModelDirectory.isActive());
    assertTrue(AnalysisModelDirectory.getActiveProperty().get());
    primary.save();
    drainUi();
    assertFalse(AnalysisModelDirectory.getActiveProperty().get());
    assertTrue(AnalysisDirectory.fileOf(ES, "Primary Analysis").exists());

    // Renaming moves the file as well as the key: the new file exists and the old one is gone.
    AnalysisModelDirectory.renameAnalysis2(primary.getAnalysis(), "Swing");
    assertEquals(List.of("ES:Swing"), AnalysisModelDirectory.getKeys());
    assertTrue(AnalysisDirectory.fileOf(ES, "Swing").exists());
    assertFalse(AnalysisDirectory.fileOf(ES, "Primary Analysis").exists());

    // An idle analysis without unsaved changes is purged, one with changes stays
    AnalysisModel other = AnalysisModelDirectory.loadModel("Other", ES);
    other.getDefaultModel().addModel(line("1", 1000, 10, 2000, 12));
    // The saved primary, now named Swing, is dropped and destroyed, and Other, which holds an
    // unsaved line, is the only key left.
    AnalysisModelDirectory.purgeUnused2();
    assertEquals(List.of("ES:Other"), AnalysisModelDirectory.getKeys());
    assertTrue(primary.isDestroyed());

    // Removing by AnalysisInfo deletes Swing's file even though that analysis was already purged
    // from memory.
    AnalysisModelDirectory.removeAnalysisInfo(new AnalysisInfo(ES, "Swing"));
    assertFalse(AnalysisDirectory.fileOf(ES, "Swing").exists());
    AnalysisModelDirectory.deleteAnalysis(other.getAnalysis());
    assertTrue(AnalysisModelDirectory.getKeys().isEmpty());
    assertTrue(other.isDestroyed());
  }

  @Test void closingAShownAnalysisReloadsItsChartsWorkspace() throws Exception
  {
    // startup throws IllegalStateException when the toolkit is already running, for instance after
    // another test started it, so that case is ignored.
    try { Platform.startup(() -> {}); } catch (IllegalStateException started) {}
    AtomicInteger reloads = new AtomicInteger();
    // Counts reloads instead of rebuilding, so the test can tell how many reloads the close
    // caused.
    Workspace workspace = new Workspace() { @Override public void reload() { reloads.incrementAndGet(); } };
    CompositeGraph chart = new CompositeGraph(AnalysisModelDirectory.getPrimaryModel(ES), workspace, BarSize.minute(5), null);
    workspace.getPanels().add(chart);
    // on the JavaFX thread, as the program closes it; the cleanup it queues runs after the second drain
    UIUtil.invokeLater(() -> AnalysisModelDirectory.closeModel("ES:Primary Analysis"));
    drainUi();
    drainUi();
    // Exactly one: closing the analysis a chart shows reloads that chart's workspace once.
    assertEquals(1, reloads.get());
    chart.destroy();
  }

  @Test void reloadsWhenTheSourceFileChanges() throws Exception
  {
    AnalysisModel m = AnalysisModelDirectory.loadModel("Live", ES);
    addVolumePane(m);
    m.save();
    // The two panes are the price pane and the VOLUME pane just added.
    assertEquals(2, m.getModels().size());
    // Another program writes the file: only the price pane with one line is left
    File f = m.getAnalysis().getSrcFile();
    Util.writeFile(f, "{\"graphs\":[{\"figures\":[{\"id\":\"5\",\"coordinates\":{\"a\":[1,2]}}]}]}");
    // Set two seconds past the time the analysis recorded for its file, so refreshSources treats
    // the file as newer.
    f.setLastModified(m.getAnalysis().getSrcLastUpdated() + 2000);
    AnalysisModelDirectory.refreshSources();
    drainUi();
    // After the drain the analysis holds only the new file's one graph, and its figure 5 is in the
    // price pane.
    assertEquals(1, m.getModels().size());
    assertNotNull(m.getDefaultModel().getModelById(5));
  }

  @Test void panesFiguresUndoRedoSaveAndLoad() throws Exception
  {
    AnalysisModel m = AnalysisModelDirectory.loadModel("Study", ES);
    List<String> panes = new ArrayList<>();
    // Records pane additions and removals by root id.
    ModelListener listener = new ModelListener()
    {
      @Override public void modelAdded(FigureModel model) { panes.add("add " + model.getRootId()); }
      @Override public void modelRemoved(FigureModel model) { panes.add("remove " + model.getRootId()); }
    };
    m.addListener(listener);
    FigureModel pane = addVolumePane(m);
    StudyModel volume = pane.getMainModel();
    // The study is shown only at bar sizes up to 15 minutes; after reloading, this is checked
    // against 5 and 30 minutes.
    volume.setVisibility(BarSizeRuleSet.parse("LTE|15m"));
    BaseModel line = line("7", 1000, 10, 2000, 12);
    m.getDefaultModel().addModel(line);
    // Only the pane appears: adding a line to the price pane raised no pane event.
    assertEquals(List.of("add " + pane.getRootId()), panes);
    assertTrue(m.isDirty());

    // Undo takes back the latest edit, the line, and redo restores that same instance rather than
    // a copy.
    m.undo();
    assertNull(m.getDefaultModel().getModelById(7));
    m.redo();
    assertSame(line, m.getDefaultModel().getModelById(7));
    // A settings edit: the study is hidden, then shown again by undo
    BaseModel before = volume.copy();
    volume.setHidden(true);
    // The edit receives the already changed study together with its earlier copy, and undo writes
    // the copy back into the object volume refers to.
    pane.postEdit(new ModelEdit(volume, before));
    m.undo();
    assertFalse(volume.isHidden());
    m.redo();
    assertTrue(volume.isHidden());

    m.save();
    assertFalse(m.isDirty());
    Map saved = m.toMap();
    AnalysisModelDirectory.closeModel("ES:Study");
    AnalysisModel loaded = AnalysisModelDirectory.loadModel("Study", ES);
    // Closing dropped the instance, so this load builds a new one from the saved file, and its map
    // must equal the snapshot taken after the save.
    assertNotSame(m, loaded);
    assertEquals(saved, loaded.toMap());
    // The pane is found by the study's id, which is also its root id.
    StudyModel study = loaded.findModel(volume.getId()).getMainModel();
    assertEquals("Volume", study.getStudy().getName());
    assertTrue(study.isHidden());
    assertTrue(study.getVisibility().matches(BarSize.minute(5)));
    assertFalse(study.getVisibility().matches(BarSize.minute(30)));

    // The same listener goes on the new instance, so the removal below extends the same record.
    loaded.addListener(listener);
    loaded.removeModel(loaded.findModel(pane.getRootId()));
    assertEquals(List.of("add " + pane.getRootId(), "remove " + pane.getRootId()), panes);
  }

  @Test void compositePriceModelAnswersAsOnePane()
  {
    FigureModel a = AnalysisModelDirectory.loadModel("A", ES).getDefaultModel();
    FigureModel b = AnalysisModelDirectory.loadModel("B", ES).getDefaultModel();
    BaseModel la = line("1", 1000, 10, 2000, 12), lb = line("2", 1000, 11, 2000, 13);
    a.addModel(la);
    b.addModel(lb);
    CompositePriceModel c = new CompositePriceModel(List.of(a, b));
    // The figures of the later pane come first: b's line, then a's.
    assertEquals(List.of(lb, la), c.getModels());
    assertSame(lb, c.getModelById(2));

    // Removal reaches the pane that holds the figure, here b.
    c.removeModel(lb);
    assertTrue(b.getModels().isEmpty());
    BaseModel lc = line("3", 1000, 9, 2000, 8);
    // A new figure goes to the first pane, a, after the line already there.
    c.addModel(lc);
    assertEquals(List.of(la, lc), a.getModels());
  }

  @Test void paneStudiesExportAsSettings()
  {
    FigureModel pane = addVolumePane(AnalysisModelDirectory.loadModel("Export", ES));
    // The pane's settings make a round trip through ModelState's map form before they are checked.
    Map settings = ModelState.fromMap(pane.toSettings().toMap()).toMap();
    assertNull(settings.get("price"));
    Map study = (Map)((List)settings.get("studies")).get(0);
    // A study pane exports no price entry, and its studies carry no id, yet they still rebuild
    // into the Volume study.
    assertFalse(study.containsKey("id"));
    assertEquals("Volume", new StudyModel(study).getStudy().getName());
  }
}
