package eye.swing.treemap;

import com.jidesoft.treemap.TreeMapField;

import eye.swing.common.graph.TimeButton;
import eye.vodel.common.StringVodel;

import java.util.ArrayList;

/**
 * Picks how the map groups its stocks: by sector (the default) or by the ranges of a column.
 */
public class MapSortBy extends TimeButton {
	public static final String SECTOR = "Sector";
	public final StringVodel vodel;
	protected final TickerMapView view;

	public MapSortBy(TickerMapView view) {
		super(view.getVodel().sortBy, null, view.getDefaultSortByLabel(), null);
		this.view = view;
		this.vodel = view.getVodel().sortBy;
	}

	@Override
	public void addTerms() {
		options = new ArrayList<>();
		// Sector always comes first; every data field follows, numeric or not, in the map's field
		// order.
		options.add(SECTOR);
		for (Object field : view.allDataFields) {
			options.add(((TreeMapField) field).getName());
		}
	}

	@Override
	public String getOptionLabel(String option) {
		// Nothing chosen is shown as Sector, the default grouping.
		if (option == null || SECTOR.equals(option)) {
			return SECTOR;
		}
		return super.getOptionLabel(option);
	}

	@Override
	public boolean run(String value) {
		view.sortBy(value);
		// The map is regrouped first, then the label is updated to match it.
		updateLabel();
		return true;
	}
}
