package eye.swing.treemap;

import com.jidesoft.colormap.MutableColorMap;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapModel;

/**
 * The tree map model of a ticker map: one leaf per row of the map's (searchable) table; tiles are colored by
 * the map's score colors.
 */
public class TickerTreeMapModel extends TreeMapModel<AbstractTreeMapNode> {
	protected final TickerMapView view;

	public TickerTreeMapModel(TickerMapView view) {
		super(view.display);
		this.view = view;
	}

	/** lets go of the table */
	public void clear() {
		setTableModel(null);
	}

	/** the map's score colors, for a coloring field that has no colors of its own */
	@Override
	public MutableColorMap createDefaultColorMap(TreeMapField field) {
		if (view.colorMap != null) {
			return view.colorMap;
		}
		return super.createDefaultColorMap(field);
	}

	@Override
	protected AbstractTreeMapNode createLeafNode(int index) {
		return new TickerLeaf(this, index);
	}
}
