/*
 * Adds no behaviour of its own; it only passes the model and graph up.
 */
package app.ui;

import analysis.model.BaseModel;
import com.melsanex.platform.ui.draw2.graph.Graph;

public class SimpleComponent extends BaseComponent {

    public SimpleComponent(BaseModel model, Graph parent) {
        super(model, parent);
    }
}
