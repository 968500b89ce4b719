package eye.swing.treemap;

import com.jidesoft.treemap.TreeMapField;

import eye.EyeConstants;
import eye.swing.common.graph.TimeButton;

import java.util.ArrayList;

/**
 * Picks the column that sizes the tiles of the map; the default sizes them equally, or by a default column
 * (see {@link #setDefaultLabel(String, String)}).
 */
public class MapSizeButton extends TimeButton {
	private final TickerMapView view;
	private String defaultColumn;
	private String defaultColumnLabel;

	public MapSizeButton(TickerMapView view) {
		super(view.getVodel().sizeCol, null, "equal size", null);
		this.view = view;
	}

	@Override
	public void addTerms() {
		// The list is rebuilt from the map's current data fields each time. Only numeric fields
		// can size tiles, and the default column is left out because the first option already
		// stands for it.
		options = new ArrayList<>();
		options.add(EyeConstants.CUSTOM_SIZE_EQUALS);
		for (Object field : view.allDataFields) {
			String name = ((TreeMapField) field).getName();
			if (Number.class.isAssignableFrom(((TreeMapField) field).getType()) && !name.equals(defaultColumn)) {
				options.add(name);
			}
		}
	}

	/** true if the column is one of the options */
	public boolean containsColumn(String column) {
		if (options == null) {
			addTerms();
		}
		return options.contains(column);
	}

	@Override
	public String getOptionLabel(String option) {
		if (option == null || EyeConstants.CUSTOM_SIZE_EQUALS.equals(option)) {
			return defaultColumnLabel != null ? defaultColumnLabel : defaultLabel;
		}
		return super.getOptionLabel(option);
	}

	@Override
	public boolean run(String option) {
		// The choice is stored before the map rebuilds its contents, so the rebuild sizes the
		// tiles by it.
		box.setValue(option, true);
		view.ensureContents();
		return true;
	}

	/** nothing chosen is the default option, labelled as in the menu */
	@Override
	protected void updateLabel() {
		setText(getOptionLabel(box == null ? null : box.getValue()));
	}

	/** the default option sizes the tiles by this column, shown with this label */
	public void setDefaultLabel(String column, String label) {
		defaultColumn = column;
		defaultColumnLabel = label;
		// Dropping the options makes the next containsColumn rebuild them, so the new default
		// column leaves the list.
		options = null;
		updateLabel();
	}
}
