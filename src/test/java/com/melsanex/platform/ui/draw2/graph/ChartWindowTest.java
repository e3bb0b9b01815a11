/*
 * Opens the real ChartWindow and checks it end to end, with a temporary work folder holding a
 * generated tick file. It checks that bars and the price, time and symbol labels are drawn, that a
 * line appended to the file updates the last bar, and that drags scroll the price pane and a
 * grouped study pane. It also checks that a missing file leaves the window open and that bad
 * arguments fail in main. Every step that touches JavaFX nodes goes through fx onto the FX
 * application thread, and changes that show up later are waited for with ChartTest.await. The
 * tests share the melsanex.workdir system property and one JavaFX platform per JVM.
 */
package com.melsanex.platform.ui.draw2.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.bars.BarLoader;

import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.PixelReader;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's own window, started for ES 5-minute bars on a tick file, and the canvas it draws. */
class ChartWindowTest
{
  /**
   * JUnit gives each test a new empty folder here, and the test sets it as the program's work
   * folder.
   */
  @TempDir Path dir;

  /**
   * JavaFX nodes may only be touched on the FX application thread, so the task is queued there and
   * the caller blocks on the future. A failure comes back wrapped in an ExecutionException, and a
   * task that never runs gives a TimeoutException after 30 s.
   */
  static <T> T fx(Callable<T> task) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    // Throwable is caught so that an Error also completes the future; otherwise get would only end
    // at the timeout.
    Platform.runLater(() -> { try { f.complete(task.call()); } catch (Throwable e) { f.completeExceptionally(e); } });
    return f.get(30, TimeUnit.SECONDS);
  }

  /** The drawn canvas, as rows of ARGB pixels */
  static int[][] image(ChartWindow w) throws Exception
  {
    return fx(() -> {
      // With null parameters, snapshot uses the default settings and makes a new image the size of
      // the canvas.
      PixelReader r = w.canvas.snapshot(null, null).getPixelReader();
      int[][] img = new int[(int)w.canvas.getHeight()][(int)w.canvas.getWidth()];
      for (int y = 0; y < img.length; y++) for (int x = 0; x < img[y].length; x++) img[y][x] = r.getArgb(x, y);
      return img;
    });
  }

  /** Up and down bar pixels in the price pane's plot */
  static int bars(ChartWindow w)
  {
    // Any failure counts as zero pixels, so a condition waiting on this stays unmet instead of
    // throwing.
    try { int[] c = ChartTest.colors(image(w), w.chart.getMainGraph().getSize()); return c[0] + c[1]; }
    catch (Exception e) { return 0; }
  }

  @Test
  void startsShowsBarsUpdatesAndScrolls() throws Exception
  {
    System.setProperty("melsanex.workdir", dir.toString());
    Files.createDirectories(dir.resolve("data"));
    StringBuilder s = new StringBuilder();
    long now = System.currentTimeMillis();
    // One tick every 30 s for five days gives 14400 lines, all before now. The price steps by 0.25
    // through 6000.00 to 6009.75 and repeats every 40 ticks, each with size 2.
    for (long t = now - 5 * 86400000L, i = 0; t < now; t += 30000, i++)
      s.append(t).append(',').append(6000 + (i % 40) * 0.25).append(",2\n");
    Path file = dir.resolve("data/ES.csv");
    Files.writeString(file, s);
    // startup throws IllegalStateException when the toolkit is already running, for example when
    // another test started it first.
    try { Platform.startup(() -> {}); } catch (IllegalStateException started) {}

    ChartWindow w = new ChartWindow();
    fx(() -> { w.open(new Stage(), List.of("ES", "5m")); return null; });
    ChartTest.await(() -> !w.chart.getTimeAxis().getBars().isEmpty() && !w.chart.showLoading);
    ChartTest.await(() -> bars(w) > 500);
    int[][] img = image(w);
    Rectangle2D plot = w.chart.getMainGraph().getSize();
    // The strip begins 2 px right of the plot and runs to the canvas edge; it must hold more than
    // 50 pixels of the third colour count.
    assertTrue(ChartTest.colors(img, new Rectangle2D.Double(plot.getMaxX() + 2, 0, img[0].length - plot.getMaxX() - 2, plot.getHeight()))[2] > 50, "price labels");
    assertTrue(ChartTest.colors(img, new Rectangle2D.Double(0, w.chart.getTimeAxis().getBounds().getY() + 2, plot.getMaxX(), 20))[2] > 50, "time labels");
    assertTrue(ChartTest.colors(img, new Rectangle2D.Double(8, 8, 30, 20))[2] > 20, "symbol label");

    // a line appended to the tick file reaches the last bar
    com.melsanex.platform.sdk.common.Bar last = (com.melsanex.platform.sdk.common.Bar)w.chart.getTimeAxis().getBars().getLast();
    // The time is clamped into the last bar, start to end - 1, and lies near now. For a bar from
    // 10:00 to 10:05 and now at 10:03, it is 10:02:59.
    long t = Math.max(last.getStartTime(), Math.min(last.getEndTime() - 1, now - 1000));
    Files.writeString(file, t + ",6100.00,3\n", StandardOpenOption.APPEND);
    // 6100 is above every generated price, so it must become the high; as a float it is exact, so
    // == holds.
    ChartTest.await(() -> ((com.melsanex.platform.sdk.common.Bar)w.chart.getTimeAxis().getBars().getLast()).getHigh() == 6100f);

    // a drag to the right scrolls back to earlier bars
    int first = w.chart.getTimeAxis().firstVisibleIndex;
    // Presses at x 300 and releases at x 500, at a height of 300 px, which lies within the price
    // pane.
    drag(w, 300);
    ChartTest.await(() -> w.chart.getTimeAxis().firstVisibleIndex < first);
    assertTrue(first - w.chart.getTimeAxis().firstVisibleIndex > 5);

    // with the studies grouped, a drag on the study pane scrolls too
    w.chart.getSource().addModel(ChartTest.volume(7, "Vol"), false);
    w.chart.context.setGroupStudies(true);
    w.chart.notifyUpdate(true, true);
    // Waits until the grouped studies have been laid out, so that the study group's bounds read
    // next are current.
    ChartTest.await(() -> w.chart.studyGroup._bottomTabBounds.getY() > 0);
    int before = w.chart.getTimeAxis().firstVisibleIndex;
    // Dragging 20 px below the top of the study group puts the press inside the study pane, not
    // the price pane.
    drag(w, w.chart.studyGroup.getBounds().getY() + 20);
    ChartTest.await(() -> w.chart.getTimeAxis().firstVisibleIndex < before);
    w.chart.destroy();
  }

  @Test
  void keepsRunningWithoutTickFile() throws Exception
  {
    System.setProperty("melsanex.workdir", dir.toString());
    try { Platform.startup(() -> {}); } catch (IllegalStateException started) {}
    ChartWindow w = new ChartWindow();
    // AAPL has no file in the data folder; no bar size is given.
    fx(() -> { w.open(new Stage(), List.of("AAPL")); return null; });
    ChartTest.await(() -> !w.chart.showLoading);
    assertTrue(w.chart.getTimeAxis().getBars().isEmpty());
    // the load error was reported: the loader waits for its retry rather than taking the data's limit as reached
    BarLoader loader = w.chart.dataSet.getPrimaryLoader();
    assertFalse(loader.isRetryDue() || loader.isLimitReached());
    // isShowing is read through fx because the window belongs to the FX thread.
    assertEquals(Boolean.TRUE, fx(() -> w.canvas.getScene().getWindow().isShowing()));
    w.chart.destroy();
  }

  @Test
  void badArgumentsEndTheProgramBeforeItsWindow()
  {
    // No JavaFX platform is started here: main must throw on the unknown symbol and on the unknown
    // bar size before any window exists.
    assertThrows(IllegalArgumentException.class, () -> ChartWindow.main(new String[] {"NOPE"}));
    assertThrows(IllegalArgumentException.class, () -> ChartWindow.main(new String[] {"ES", "5x"}));
  }

  /** Drags 200 px to the right at the height y */
  static void drag(ChartWindow w, double y) throws Exception
  {
    // All three events run in one FX task, and fireEvent dispatches them at once, so the chart
    // sees press, drag and release back to back.
    fx(() -> {
      w.canvas.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 300, y));
      w.canvas.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 500, y));
      w.canvas.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 500, y));
      return null;
    });
  }

  static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y)
  {
    // Screen coordinates equal the scene ones, with click count 1, no modifier keys and only the
    // primary button down; the event is not synthesized, not a popup trigger and not still since
    // the press, and has no pick result.
    return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1,
      false, false, false, false, true, false, false, false, false, false, null);
  }
}
