/*
 * Tree map model for WatchMapView that builds WatchLeaf nodes and leaves color maps to the view.
 */
package eye.swing.treemap;

import com.jidesoft.colormap.MutableColorMap;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;

import eye.util.Interupt;

public class WatchTreeMapModel extends TickerTreeMapModel {

    final WatchMapView view;

	public WatchTreeMapModel(WatchMapView view) {
		super(view);
        this.view = view;
	}
		
	/**
	 * No default color map is created; the view installs its own.
	 */
	@Override
	public MutableColorMap createDefaultColorMap(TreeMapField treeMapField) {
		// Returning null means no default map exists until the view installs its WatchColorMap.
		return null;
	}

	@Override
	protected AbstractTreeMapNode createLeafNode(int index) {
        // Leaf creation aborts with an Interupt if the view's vodel is missing or killed.
        if (view.getVodel() == null) {
            throw new Interupt("Timing problem, " + view + " is not ready");
        }
        if (view.getVodel().killed) {
            throw new Interupt("Timing problem, " + view.toPrettyString() + " is dead");
        }

        return new WatchLeaf(this, index);
	}
}
