/*
 * Keeps one renderer per model of an AnalysisModel2 and keeps them in step with that model through
 * listener callbacks. The constructor registers this area with the model, and destroy unregisters
 * it and destroys every held figure. Renderers built from models go into figures and are also
 * indexed by model id in figuresById. Other FigureBase objects go into drawables, where list order
 * is stacking order and the last entry is on top. After each change, the callbacks call layout,
 * onUpdate and onChanged, which do nothing here.
 */
package com.melsanex.platform.ui.draw2.graph;

import com.melsanex.common.Util;
import com.melsanex.common.ui.UIUtil;
import com.melsanex.common.util.Destroyable;
import com.melsanex.platform.ui.draw.DrawTarget;

import app.ui.FigureBase;
import app.ui.ChartItem;
import analysis.model.AnalysisModel2;
import analysis.model.BaseModel;
import analysis.model.ModelChangeListener;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawableArea implements Destroyable, DrawTarget, ModelChangeListener {
    protected Rectangle2D bounds = UIUtil.createRect(0, 0, 0, 0);
    protected List<ChartItem> figures = new ArrayList<>();
    protected List<FigureBase> drawables = new ArrayList<>();
    /**
     * Maps a model id to its renderer, so a repeated add for the same id is skipped and removal or
     * update finds the renderer without a scan.
     */
    protected Map<Object, ChartItem> figuresById = new HashMap<>();
    protected AnalysisModel2 model;
    protected Rectangle2D size = UIUtil.createRect(0, 0, 0, 0);
    private boolean destroyed = false;

    public DrawableArea(AnalysisModel2 model2) {
        this.model = model2;
        this.model.addListener(this);
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public Rectangle2D getSize() {
        return size;
    }

    public void setSize(Rectangle2D size) {
        this.size = size;
    }

    public double getWidth() {
        return size.getWidth();
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
    }

    @Override
    public void destroy() {
        // Makes destroy idempotent; the add, remove and update callbacks also return early once
        // this flag is set.
        if(destroyed) return;
        destroyed = true;
        model.removeListener(this);
        figures.forEach(f -> f.destroy());
        figures.clear();
        drawables.forEach(FigureBase::destroy);
        drawables.clear();
    }

    public AnalysisModel2 getModel() {
        return model;
    }

    public void onChanged() {

    }

    /**
     * Removing before adding moves an existing entry to the end, the top of the stack, and appends
     * one that was absent, so calling this twice does not duplicate the entry.
     */
    public void bringToFront(FigureBase drawable) {
        drawables.remove(drawable);
        drawables.add(drawable);
    }

    public void addDrawable(FigureBase d) {
        this.bringToFront(d);
        this.layout();
        this.onChanged();
    }

    /**
     * The drawable is only taken off the list: it is not destroyed and no layout or change
     * notification follows.
     */
    public void removeDrawable(FigureBase d) {
        drawables.remove(d);
    }

    public void onInit() {

    }

    public void paint(Graphics2D g) {

    }

    /**
     * Scans only drawables, in order, and returns the first ChartItem whose model id matches, or
     * null; renderers held only in figures are not found here.
     */
    public ChartItem findFigure(long find) {
        for(FigureBase fig : drawables) {
            if(fig instanceof ChartItem) {
                ChartItem ft = (ChartItem) fig;
                if(find == ft.getModelId()) return ft;
            }
        }
        return null;
    }

    public void loadFromModel() {
        final List<BaseModel> figs = model.getModels();
        // A model whose renderer fails to build is logged and skipped, so the rest of the list
        // still loads.
        for(BaseModel fm : figs) {
            try {
                final ChartItem cr = fm.createRenderer(this);
                figures.add(cr);
                figuresById.put(fm.getId(), cr);
            } catch (Exception e) {
                Util.log.warning("DrawableArea::loadFromModel() error creating figure: " + e);
                e.printStackTrace();
            }
        }
        // onLoaded runs only after every renderer exists, and it runs on every entry in figures,
        // including any added before this call.
        figures.forEach(f -> f.onLoaded());
    }

    public void layout() {

    }

    @Override
    public void onModelsAdded(List models) {
        if(destroyed) return;
        for(Object id : models) {
            final ChartItem r = figuresById.get(id);
            // Ids that already have a renderer are skipped; for the rest the id must be a Long to
            // look up the model.
            if(r == null) {
                final BaseModel fm = model.getModelById((Long) id);
                if(fm == null) {
                    Util.log.warning("DrawableArea::figuresAdded() figure model is null: $id");
                    continue;
                }
                try {
                    final ChartItem cr = fm.createRenderer(this);
                    figuresById.put(id, cr);
                    figures.add(cr);
                    cr.onAdded();
                } catch (Exception e) {
                    Util.log.warning("DrawableArea::onFiguresAdded() error creating figure: " + e);
                    e.printStackTrace();
                }
            }
        }
        // layout and onChanged run once for the whole batch, even when nothing was added.
        layout();
        onChanged();
    }

    @Override
    public void onModelsRemoved(List ids) {
        if(destroyed) return;
        final ArrayList remove = new ArrayList<ChartItem>();
        // Iterates over a copy, so changes made to the passed list during onRemoved callbacks do
        // not disturb the loop.
        for(Object id : new ArrayList(ids)) {
            final ChartItem r = figuresById.get(id);
            if(r == null) continue;
            r.onRemoved();
            figures.remove(r);
            figuresById.remove(id);
            remove.add(r);
        }
        
        // remove can be empty list at this point, if so we skip
        if(remove.isEmpty()) return;
        
        // onUpdate and layout run while the removed renderers are already out of the lists but not
        // yet destroyed; destroy comes only after them.
        onUpdate();
        layout();
        
        remove.forEach(dr -> ((ChartItem) dr).destroy());
        onChanged();
    }

    @Override
    public void onModelsUpdated(List ids) {
        if(destroyed) return;
        for(Object id : ids) {
            ChartItem r = figuresById.get(id);
            if(r == null) { // If the id was not found in the figure map keys, find the figure renderer to update.
                r = findFigure((Long) id);
            }
            if(r == null) continue;
            // A failing renderer is logged and the loop goes on, so one bad update does not stop
            // the others from refreshing.
            try {
                r.onUpdate();
                r.refresh();
            } catch (Exception e) {
                Util.log.warning("DrawableArea::onFiguresUpdated() error creating figure: " + e);
                e.printStackTrace();
            }
        }
        layout();
        onUpdate();
        onChanged();
    }

    @Override
    public void onModelMovedToBottom(long id) {
        final ChartItem r = figuresById.get(id);
        // Only renderers in figuresById can move; if the renderer is in neither list, nothing
        // moves but layout and onChanged still run.
        if(r == null) return;
        // Move the figure to the start of its list
        if(figures.remove(r)) 
            figures.add(0, r);
        else if(drawables.remove(r)) 
            drawables.add(0, (FigureBase) r);
        layout();
        onChanged();
    }

    @Override
    public void onModelMovedToTop(long id) {
        final ChartItem r = figuresById.get(id);
        if(r == null) return;
        // Move the figure to the end of its list
        if(figures.remove(r))
            figures.add(r);
        else if(drawables.remove(r))
            drawables.add(r);
        layout();
        onChanged();
    }

    public void raiseDrawable(FigureBase drawable) {
        // Unlike bringToFront, this never adds a drawable that is not already present.
        if(drawables.remove(drawable)) drawables.add(drawable);
    }

    public void onUpdate() {

    }

}
