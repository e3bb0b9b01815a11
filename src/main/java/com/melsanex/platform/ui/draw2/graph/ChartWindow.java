/*
 * An entry point that checks the arguments, starts JavaFX and builds one window whose canvas shows
 * a CompositeGraph. The mouse handlers on the canvas either drag a study tab or pan the chart,
 * sharing the last point and a tab-drag flag between press, drag and release. The chart asks to be
 * drawn through its update listeners, which queue a draw on the FX thread. A daemon timer
 * refreshes the analysis sources every five seconds until the window is hidden.
 */
package com.melsanex.platform.ui.draw2.graph;

import analysis.model.AnalysisModelDirectory;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.ofa.AlgoConfigStore;
import com.melsanex.platform.sdk.common.BarSize;

import java.awt.geom.Point2D;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import workspace.Workspace;

/**
 * Starts the program: a window whose canvas shows the chart of an instrument's primary analysis.
 * Arguments: [symbol] [bar size key], by default ES and 5m. The working folder is the system
 * property melsanex.workdir; the data feed reads its ticks from the folder data/ under it.
 */
public class ChartWindow
{
  CompositeGraph chart;
  Canvas canvas;
  private Point2D last;
  private boolean tabDrag;
  /**
   * A daemon thread, so the timer never keeps the JVM alive after the window closes.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "Analysis refresh");
    t.setDaemon(true);
    return t;
  });

  public static void main(String[] args)
  {
    List<String> list = List.of(args);
    // A bad argument ends the program here, with its message, before the toolkit starts
    instrument(list);
    barSize(list);
    // instrument and barSize run again in open on the FX thread; the calls in main only make a bad
    // argument fail before the toolkit starts.
    Platform.startup(() -> new ChartWindow().open(new Stage(), list));
  }

  /** The instrument of the arguments: the first, ES by default */
  static MWInstrument instrument(List<String> args)
  {
    String symbol = args.isEmpty() ? "ES" : args.get(0);
    MWInstrument instrument = MWInstrument.get(symbol);
    if (instrument == null) throw new IllegalArgumentException("unknown instrument: " + symbol);
    return instrument;
  }

  /** The bar size of the arguments: the second, 5 minutes by default */
  static BarSize barSize(List<String> args)
  {
    BarSize size = args.size() > 1 ? BarSize.fromKey(args.get(1)) : BarSize.minute(5);
    // An unknown key stops here, with its text in the message.
    if (size == null) throw new IllegalArgumentException("bad bar size key: " + args.get(1));
    return size;
  }

  /** Builds the chart for the arguments and shows it in the stage */
  void open(Stage stage, List<String> args)
  {
    MWInstrument instrument = instrument(args);
    BarSize size = barSize(args);
    // the order-flow settings (ofa.json) that order-flow bars read
    AlgoConfigStore.loadConfig();

    Workspace workspace = new Workspace();
    workspace.setHost(() -> stage);
    chart = new CompositeGraph(AnalysisModelDirectory.getPrimaryModel(instrument), workspace, size, null);
    workspace.getPanels().add(chart);

    canvas = new Canvas();
    FXGraphics2D g = new FXGraphics2D(canvas.getGraphicsContext2D());
    // Every update request posts a draw to the FX thread, so a redraw from any thread ends in
    // drawing on the canvas there; one FXGraphics2D wraps the canvas for every draw.
    chart.getUpdateListeners().add((Runnable)() -> Platform.runLater(() -> chart.draw(g)));
    Pane root = new Pane(canvas);
    // Binding the canvas to the pane makes it follow the window's size, and the listeners below
    // pass each change on to the chart.
    canvas.widthProperty().bind(root.widthProperty());
    canvas.heightProperty().bind(root.heightProperty());
    canvas.widthProperty().addListener(o -> resize());
    canvas.heightProperty().addListener(o -> resize());

    canvas.setOnMousePressed(ev -> {
      last = point(ev);
      // A press starts a tab drag only when studies are grouped and the press lands on the bottom
      // tab strip; every other press leads to panning.
      tabDrag = chart.getChart().isGroupStudies() && chart.studyGroup._bottomTabBounds.contains(last);
      if (tabDrag)
      {
        chart.studyGroup.onMousePressed(ev);
        chart.studyGroup.startDrag(last);
      }
    });
    canvas.setOnMouseDragged(ev -> {
      Point2D p = point(ev);
      if (tabDrag)
      {
        chart.studyGroup.updateDrag(p);
        chart.repaint();
      }
      else chart.dragBy(new Point2D.Double(p.getX() - last.getX(), p.getY() - last.getY()));
      // Updating last after every drag keeps the moves incremental instead of measured from the
      // press.
      last = p;
    });
    canvas.setOnMouseReleased(ev -> {
      if (tabDrag) chart.studyGroup.dropTab(point(ev));
      // Cleared on every release, so the next press decides again.
      tabDrag = false;
    });
    canvas.setOnMouseClicked(ev -> {
      if (chart.getChart().isGroupStudies() && chart.studyGroup.getBounds().contains(point(ev))) chart.studyGroup.onMouseClicked(ev);
    });
    canvas.setOnMouseMoved(ev -> {
      chart.crosshairPoint = point(ev);
      chart.repaint();
    });
    canvas.setOnMouseExited(ev -> {
      // Moves the crosshair point to (-1,-1), outside the canvas, when the mouse leaves.
      chart.crosshairPoint = chart.createPoint(-1, -1);
      chart.repaint();
    });

    // analyses changed on disk are reloaded, and idle ones are freed
    timer.scheduleWithFixedDelay(() -> {
      // Reloads analyses whose files changed, then frees the idle ones; with a fixed delay each
      // run starts 5 s after the last one ends, so runs never overlap.
      AnalysisModelDirectory.refreshSources();
      AnalysisModelDirectory.purgeUnused2();
    }, 5, 5, TimeUnit.SECONDS);

    stage.setTitle(instrument.getTitle() + " " + size);
    stage.setScene(new Scene(root, 1000, 640));
    stage.setOnHidden(ev -> {
      // The timer stops first, which ends the refresh work before the chart it serves is
      // destroyed.
      timer.shutdownNow();
      chart.destroy();
    });
    stage.show();
  }

  private void resize()
  {
    chart.onResize(canvas.getWidth(), canvas.getHeight());
    chart.repaint();
  }

  private static Point2D point(MouseEvent ev)
  {
    return new Point2D.Double(ev.getX(), ev.getY());
  }
}
