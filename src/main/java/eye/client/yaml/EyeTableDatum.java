package eye.client.yaml;

import eye.transfer.EyeData;
import eye.transfer.EyeTable;
import eye.vodel.common.EyeTableVodel;

/** a table shown by the page, such as screen results */
public class EyeTableDatum extends WidgetDatum<EyeTableVodel, EyeTable> {

	@Override
	public void load(EyeTableVodel vodel, EyeTable table) {
		// No table leaves the vodel's current table in place.
		if (table == null) {
			return;
		}
		table.init();
		vodel.setTable(table);
	}

	@Override
	protected void save(EyeTableVodel vodel, EyeData parent) {
		// Without a source nothing is written, so the entry is absent rather than null.
		if (vodel.getSource() != null) {
			parent.set(vodel.getName(), vodel.getSource().getTable());
		}
	}
}
