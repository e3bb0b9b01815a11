/*
 * A chart item that passes every click to an overridable hook, reports itself as editable but not
 * deletable, and takes its visibility from its model. It draws a coordinate model as connected
 * line segments.
 */
package app.ui;

import analysis.model.BaseModel;
import analysis.model.CoordinateModel;
import com.melsanex.common.ui.util.FXGraphics2D;
import com.melsanex.platform.common.Strokes;
import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.ui.draw2.graph.Graph;

import java.awt.Point;
import java.awt.geom.Point2D;

public class BaseComponent extends ChartItem {
    protected boolean selected = false;

    public BaseComponent(BaseModel model, Graph parent) {
        super(model, parent);
    }

    @Override
    public void handleClick(Point point, int button) {
        // The point and button are ignored, so every click reaches onPointClicked.
        onPointClicked();
    }

    public void onPointClicked() {
        // Does nothing by default
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return model.isVisible();
    }

    public String getLabel() {
        return "Component";
    }

    /**
     * Delegates to getLabel, so a subclass that overrides getLabel changes both names.
     */
    public String getDisplayName() {
        return getLabel();
    }

    public void reset() {}

    /** A coordinate model is drawn as a line through its points in time order */
    @Override
    public void draw(FXGraphics2D g) {
        // Models that are not coordinate models draw nothing. Segments join neighbouring
        // coordinates in list order, so a model with fewer than two coordinates draws nothing.
        if (!(model instanceof CoordinateModel cm)) return;
        g.setColor(getGraph().getView().getChartTheme().CHART_LABEL_TEXT);
        g.setStroke(Strokes.SOLID_LINE);
        Point2D prev = null;
        for (Coordinate c : cm.getCoordinates()) {
            Point2D p = getGraph().coordinateToPoint(c);
            if (prev != null) g.drawLine(prev.getX(), prev.getY(), p.getX(), p.getY());
            prev = p;
        }
    }
}
