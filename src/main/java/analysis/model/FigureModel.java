/*
 * Holds one pane's figures in an ordered list and an id map, and collects the ids added, updated
 * and removed since the last notification. addModel, removeModel and postEdit record undo edits
 * when an edit history is set, then notify listeners unless changes are suspended. fireChanges
 * sends the removed, added and updated ids in that order and clears them. insert, withdraw,
 * restore and replace change the contents without notifying, and moves notify at once. toMap and
 * the map constructor save and load the figures.
 */
package analysis.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.melsanex.common.Util;
import com.melsanex.common.util.ListenerList;
import com.melsanex.platform.common.Enums.ModelType;
import com.melsanex.platform.sdk.common.SettingsBase;

import edit.AddEdit;
import undo.EditHistory;
import edit.ModelEdit;
import edit.RemoveEdit;

public class FigureModel extends AnalysisModel2 {
	/**
	 * The end of the list is the top: moveToTop appends there and moveToBottom puts the figure at
	 * index 0.
	 */
	List figures = new ArrayList();
	Map figuresById = new HashMap();
	List updatedIds = new ArrayList();
	List removedIds = new ArrayList();
	List addedIds = new ArrayList();
	ListenerList listeners = new ListenerList();
	/**
	 * When this is null, adds and removals are not recorded, and postEdit ignores edits entirely.
	 */
	EditHistory editHistory;
	/**
	 * suspendChanges and resumeChanges nest through this count. suspended is cleared only when the
	 * count returns to zero.
	 */
	private int suspendCount = 0;
	private boolean suspended = false;

	public FigureModel(long root_id, boolean priceEnabled) {
		this(root_id, priceEnabled, false);
	}

	public FigureModel(long root_id, boolean priceEnabled, boolean readOnly) {
		super(root_id, priceEnabled, readOnly);
	}

	/**
	 * Id defaults to -1. Price is enabled unless type is "STUDY" or "S". The figures are read by
	 * their type code.
	 */
	public FigureModel(Map<?, ?> m) {
		// The "strategy" entry is passed as the third argument, which the other constructor gives
		// to the parent as the read-only flag.
		super(m.containsKey("id") ? Util.toLong(m.get("id")) : -1, !Util.isOneOf(m.get("type"), new Object[] {"STUDY", "S"}), Util.toBoolean(m.get("strategy")));
		if (!m.containsKey("figures")) return;
		// Loaded figures go through insertModel, so they create no edits or notifications, and any
		// without an id or with a repeated id are skipped.
		for (Map f : (List<Map>) m.get("figures")) insertModel(createModel(f));
	}

	public Map toMap() {
		Map map = new HashMap();
		// Defaults are left out of the map, and the map constructor restores them when the entries
		// are absent.
		if (!priceEnabled) map.put("type", "S");
		if (rootId != -1) map.put("id", this.rootId);
		List list = new ArrayList();
		for (Iterator i = figures.iterator(); i.hasNext();) {
			BaseModel fm = (BaseModel) i.next();
			Map fmap = new HashMap();
			fm.writeTo(fmap);
			list.add(fmap);
		}
		map.put("figures", list);
		return map;
	}

	public void clear() {
		figures.clear();
		figuresById.clear();
		clearPending();
		// Listeners are dropped too, so a cleared model notifies no one until listeners are added
		// again.
		listeners.clear();
	}

	public void clearPending() {
		updatedIds.clear();
		removedIds.clear();
		addedIds.clear();
	}

	@Override
	public void addListener(ModelChangeListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void removeListener(ModelChangeListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public List getModels() {
		return this.figures;
	}

	@Override
	public BaseModel getModelById(long id) {
		return (BaseModel) this.figuresById.get(id);
	}

	@Override
	public void addModel(BaseModel fm) {
		// A figure with no id gets one from nextTimestamp before it is inserted.
		if (fm.modelId == null) fm.modelId = nextTimestamp();
		insertModel(fm);
		if (editHistory != null) editHistory.add(new AddEdit(fm, this));
		if (!addedIds.contains(fm.getId())) addedIds.add(fm.getId());
		// While suspended, the id stays pending until resumeChanges or refresh fires it.
		if (!suspended) fireChanges();
	}

	@Override
	public void removeModel(BaseModel fm) {
		if (removedIds.contains(fm.getId())) return;
		boolean removed = this.figures.remove(fm);
		this.figuresById.remove(fm.getId());
		// The map entry and parent link are cleared even when the figure was not in the list. Only
		// an actual list removal records an edit and notifies.
		fm.analysis = null;
		if (!removed) return;
		
		if (this.editHistory != null) this.editHistory.add(new RemoveEdit(fm, this));
		if (!removedIds.contains(fm.getId())) removedIds.add(fm.getId());
		if (!suspended) fireChanges();
	}

	@Override
	public void insertModel(BaseModel fm) {
		if (fm.getId() == null) {
			Util.log.warning("GraphModelImpl::addNoUpdate() model is missing ID");
			return;
		}
		// The parent link is set before the duplicate check, so a rejected duplicate still points
		// at this model.
		fm.analysis = this;
		if (this.figuresById.containsKey(fm.getId())) {
			Util.log.warning("DAModel::addNoUpdate() duplicate ID: " + fm.getId() + " skipping");
			return;
		}
		this.figures.add(fm);
		this.figuresById.put(fm.getId(), fm);
	}

	@Override
	public void postEdit(ModelEdit e) {
		long timestamp = e.getModelId();
		// Edits are recorded only with a history, for known figures not pending removal. Repeated
		// edits of one figure list its id once.
		if (removedIds.contains(timestamp)) return;
		if (editHistory != null) {
			if (getModelById(timestamp) != null) {
				editHistory.add(e);
				if (!updatedIds.contains(timestamp)) updatedIds.add(timestamp);
				if (!suspended) fireChanges();
			}
		}
	}

	@Override
	public void replaceModel(BaseModel fm) {
		Long id = fm.modelId;
		if (id == null) return;
		// If no list entry has this id, the map gains the figure but the list does not.
		this.figuresById.put(id, fm);
		for (Iterator i = this.figures.iterator(); i.hasNext();) {
			BaseModel gm = (BaseModel) i.next();
			if (id.equals(gm.modelId)) {
				// The entry is replaced in place, so the figure keeps its drawing position.
				this.figures.set(this.figures.indexOf(gm), fm);
				break;
			}
		}
		// Nothing is fired here. The update is reported by the next fireChanges or refresh.
		if (!updatedIds.contains(id)) updatedIds.add(id);
	}

	@Override
	public void restoreModel(BaseModel fm) {
		insertModel(fm);
		if (fm.getId() != null && !addedIds.contains(fm.getId())) addedIds.add(fm.getId());
	}

	@Override
	public void moveToBottom(BaseModel fm) {
		this.figures.remove(fm);
		this.figures.add(0, fm);
		// Move notifications fire immediately, even while changes are suspended.
		this.listeners.fire((Consumer<ModelChangeListener>) l -> l.onModelMovedToBottom(fm.getId()));
	}

	@Override
	public void withdrawModel(BaseModel fm) {
		// Unlike removeModel, this records no edit, fires nothing and leaves the parent link set.
		// It only marks the id removed when one exists.
		this.figures.remove(fm);
		Long id = fm.modelId;
		if (id == null) return;
		this.figuresById.remove(fm.getId());
		if (!removedIds.contains(id)) removedIds.add(id);
	}

	@Override
	public void moveToTop(BaseModel fm) {
		figures.remove(fm);
		figures.add(fm);
		listeners.fire((Consumer<ModelChangeListener>) l -> l.onModelMovedToTop(fm.getId()));
	}

	@Override
	public void suspendChanges() {
		if (suspendCount < 0) suspendCount = 0;
		suspendCount++;
		// Pending ids are cleared on every suspend. For example, an add recorded during an outer
		// suspension is dropped if suspendChanges is called again before resuming.
		clearPending();
		this.suspended = true;
	}

	@Override
	public void resumeChanges() {
		// Only the call that brings the count back to zero resumes and fires. Two suspendChanges
		// calls followed by one resumeChanges leave the count at 1, still suspended.
		this.suspendCount--;
		if (suspendCount > 0) return;
		this.suspendCount = 0;
		this.suspended = false;
		// A resume with no matching suspend also lands here, resets the count to zero and fires.
		fireChanges();
	}

	@Override
	public void refresh() {
		if (hasPendingChanges()) fireChanges();
	}

	void fireChanges() {
		// Each list is passed as an unmodifiable view of the field, which clearPending empties
		// right after. A listener that keeps the ids must copy them.
		if (!removedIds.isEmpty()) {
			final List r = Collections.unmodifiableList(removedIds);
			this.listeners.fire((Consumer<ModelChangeListener>) m -> m.onModelsRemoved(r));
		}
		if (!addedIds.isEmpty()) {
			final List a = Collections.unmodifiableList(addedIds);
			this.listeners.fire((Consumer<ModelChangeListener>) m -> m.onModelsAdded(a));
		}
		if (!updatedIds.isEmpty()) {
			final List u = Collections.unmodifiableList(updatedIds);
			this.listeners.fire((Consumer<ModelChangeListener>) m -> m.onModelsUpdated(u));
		}
		clearPending();
	}

	boolean hasPendingChanges() {
		return !(addedIds.isEmpty() && updatedIds.isEmpty() && removedIds.isEmpty());
	}

	/** A figure from its saved map: a study for the study type code, else a component */
	static BaseModel createModel(Map f) {
		if (Util.isEqual(f.get("t"), ModelType.STUDY.getShortCode())) return new StudyModel(f);
		BaseModel c = new CoordinateModel(null, new SettingsBase());
		// Any other code becomes a coordinate figure that starts from empty settings and then
		// reads its fields from the map.
		c.readFrom(f);
		return c;
	}

	/** The pane's figures update their renderers */
	public void activate() {
		figures.forEach(f -> ((BaseModel) f).scheduleUpdate());
	}
}
