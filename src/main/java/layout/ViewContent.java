package layout;

import javafx.stage.Stage;

/** A window of its own that shows one view of a workspace. */
public class ViewContent extends Stage
{
}
