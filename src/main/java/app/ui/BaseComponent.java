package app.ui;

import analysis.model.BaseModel;
import com.melsanex.platform.ui.draw2.graph.Graph;

import java.awt.Point;

/**
 * Chart item that is editable but never deletable, with its visibility taken from the model.
 */
public class BaseComponent extends ChartItem {
    protected boolean selected = false;

    public BaseComponent(BaseModel model, Graph parent) {
        super(model, parent);
    }

    @Override
    public void handleClick(Point point, int b) {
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
     * Falls back to the label, so overriding getLabel changes both.
     */
    public String getDisplayName() {
        return getLabel();
    }

    public void reset() {}
}
