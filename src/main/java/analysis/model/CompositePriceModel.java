/*
 * Presents several FigureModel instances as one analysis model. Listener registration, suspend,
 * resume and refresh go to every wrapped model. Adding, inserting and withdrawing go to the first
 * model only. Replace, move and post-edit go to the figure's own parent model, with a warning
 * logged when it has none. Lookups search all models, and getModels merges their figure lists.
 */
package analysis.model;

import java.util.ArrayList;
import java.util.List;

import com.melsanex.common.Util;

import edit.ModelEdit;

public class CompositePriceModel extends AnalysisModel2 {
	private List<FigureModel> models;

	public CompositePriceModel(List<FigureModel> models) {
		super(-1L, true, false);
		// The list is stored as given, so later changes to it change which models the composite
		// covers.
		this.models = models;
	}

	@Override
	public void replaceModel(BaseModel fm) {
		if (fm.analysis != null) fm.analysis.replaceModel(fm);
		else Util.log.warning("CompositePriceModel::undoUpdate() parent model missing: ${fm.id}");	
	}

	@Override
	public void restoreModel(BaseModel fm) {
		// Nothing to do here
	}

	@Override
	public void moveToBottom(BaseModel fm) {
		if (fm.analysis != null) fm.analysis.moveToBottom(fm);
		else Util.log.warning("CompositePriceModel::moveToBottom() parent model missing: ${fm.id}");	
	}

	@Override
	public void withdrawModel(BaseModel fm) {
		// Like insertModel and addModel, this reaches only the first model and does nothing when
		// the list is empty.
		if (!models.isEmpty()) models.get(0).withdrawModel(fm);
	}

	@Override
	public void insertModel(BaseModel fm) {
		if (!models.isEmpty()) models.get(0).insertModel(fm);
	}
	
	@Override
	public void moveToTop(BaseModel fm) {
		if (fm.analysis != null) fm.analysis.moveToTop(fm);
		else Util.log.warning("CompositePriceModel::moveToTop() parent model missing: ${fm.id}");	
	}

	@Override
	public void addListener(ModelChangeListener listener) {
		models.forEach(m -> m.addListener(listener));
	}

	@Override
	public void removeListener(ModelChangeListener listener) {
		models.forEach(m -> m.removeListener(listener));
	}

	@Override
	public void suspendChanges() {
		models.forEach(m -> m.suspendChanges());
	}

	@Override
	public void refresh() {
		models.forEach(m -> m.refresh());
	}

	@Override
	public void addModel(BaseModel model) {
		if (!models.isEmpty()) models.get(0).addModel(model);
	}

	@Override
	public void removeModel(BaseModel model) {
		for (FigureModel m : models) {
			// If any wrapped model already has this id pending removal, the call is ignored, so a
			// figure is not removed twice before changes fire.
			if (m.removedIds.contains(model.modelId)) return;
		}
		AnalysisModel2 p = model.analysis;
		if (p != null) p.removeModel(model);
		else Util.log.warning("CompositePriceModel::remove() parent model missing: ${fm.id}");	
	}
	// It is assumed that each model in the list is a FigureModel
	@Override
	public List getModels() {
		// With one model its live list is returned directly. With several, a new list is built
		// with the last model's figures first; for models A and B it holds B's figures, then A's.
		if (models.size() == 1) return models.get(0).getModels();
		List list = new ArrayList();
		models.reversed().forEach(m -> list.addAll(m.getModels()));
		return list; 
	}

	@Override
	public BaseModel getModelById(long id) {
		BaseModel model = null;
		for (FigureModel m : models) {
			final BaseModel g = m.getModelById(id);
			if (g != null) {
				// A hit whose parent is the model that returned it wins at once. Otherwise the
				// last hit is kept and a warning is logged.
				if (g.getAnalysis() == m) return g;
				model = g;
			}
		}
		if (model != null) Util.log.warning("CompositePriceModel::[] found matching model but parent does not match!");	
		return model;
	}

	@Override
	public void resumeChanges() {
		models.forEach(m -> m.resumeChanges());
	}

	@Override
	public void postEdit(ModelEdit e) {
		// The edit goes to the parent of the figure it changed, not to every model.
		AnalysisModel2 p = e.getFigureModel().getAnalysis();
		if (p != null) p.postEdit(e);
		else Util.log.warning("CompositePriceModel::postEdit() parent model missing: ${e.figureModel.id}");	
	}

}
