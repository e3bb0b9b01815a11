package com.melsanex.platform.ui.draw2.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** P1: the program's own window, started for ES 5-minute bars on a tick file, and the canvas it draws. */
class ChartWindowTest
{
  @TempDir Path dir;

  static <T> T fx(Callable<T> task) throws Exception
  {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> { try { f.complete(task.call()); } catch (Throwable e) { f.completeExceptionally(e); } });
    return f.get(30, TimeUnit.SECONDS);
  }

  /** Pixels in the plot that are neither the background nor dark: bars, labels, lines */
  static int drawn(ChartWindow w) throws Exception
  {
    return fx(() -> {
      PixelReader r = w.canvas.snapshot(null, null).getPixelReader();
      int n = 0;
      for (int y = 60; y < 500; y++) for (int x = 20; x < 700; x++) {
        int c = r.getArgb(x, y);
        if (((c >> 16) & 255) + ((c >> 8) & 255) + (c & 255) > 250) n++;
      }
      return n;
    });
  }

  @Test
  void startsShowsBarsUpdatesAndScrolls() throws Exception
  {
    System.setProperty("melsanex.workdir", dir.toString());
    Files.createDirectories(dir.resolve("data"));
    StringBuilder s = new StringBuilder();
    long now = System.currentTimeMillis();
    for (long t = now - 5 * 86400000L, i = 0; t < now; t += 30000, i++)
      s.append(t).append(',').append(6000 + (i % 40) * 0.25).append(",2\n");
    Path file = dir.resolve("data/ES.csv");
    Files.writeString(file, s);
    try { Platform.startup(() -> {}); } catch (IllegalStateException started) {}

    ChartWindow w = new ChartWindow();
    fx(() -> { w.open(new Stage(), List.of("ES", "5m")); return null; });
    ChartTest.await(() -> !w.chart.getTimeAxis().getBars().isEmpty() && !w.chart.showLoading);
    ChartTest.await(() -> { try { return drawn(w) > 500; } catch (Exception e) { return false; } });

    // a line appended to the tick file reaches the last bar
    com.melsanex.platform.sdk.common.Bar last = (com.melsanex.platform.sdk.common.Bar)w.chart.getTimeAxis().getBars().getLast();
    long t = Math.max(last.getStartTime(), Math.min(last.getEndTime() - 1, now - 1000));
    Files.writeString(file, t + ",6100.00,3\n", StandardOpenOption.APPEND);
    ChartTest.await(() -> ((com.melsanex.platform.sdk.common.Bar)w.chart.getTimeAxis().getBars().getLast()).getHigh() == 6100f);

    // a drag to the right scrolls back to earlier bars
    int first = w.chart.getTimeAxis().firstVisibleIndex;
    fx(() -> {
      w.canvas.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, 300));
      w.canvas.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, 500));
      w.canvas.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, 500));
      return null;
    });
    ChartTest.await(() -> w.chart.getTimeAxis().firstVisibleIndex < first);
    assertTrue(first - w.chart.getTimeAxis().firstVisibleIndex > 5);
    w.chart.destroy();
  }

  @Test
  void keepsRunningWithoutTickFile() throws Exception
  {
    System.setProperty("melsanex.workdir", dir.toString());
    try { Platform.startup(() -> {}); } catch (IllegalStateException started) {}
    ChartWindow w = new ChartWindow();
    fx(() -> { w.open(new Stage(), List.of("AAPL")); return null; });
    ChartTest.await(() -> !w.chart.showLoading);
    assertTrue(w.chart.getTimeAxis().getBars().isEmpty());
    assertEquals(Boolean.TRUE, fx(() -> w.canvas.getScene().getWindow().isShowing()));
    w.chart.destroy();
  }

  static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x)
  {
    return new MouseEvent(type, x, 300, x, 300, MouseButton.PRIMARY, 1,
      false, false, false, false, true, false, false, false, false, false, null);
  }
}
