package eye.swing.treemap;

import eye.page.stock.FilterPage;
import eye.swing.common.DataSlave;
import eye.swing.table.EyeTableWidget;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;

/**
 * The results of a map as a table.
 */
public class JTableSlave extends PickMapSlave implements DataSlave.IsTableSlave {
	private EyeTableWidget table;

	public JTableSlave(TickerMapView view) {
		super(view, view.getLabelPrefix() + "Table", "table.png");
		dock.setScreenshot(() -> table);
	}

	@Override
	public EyeTableWidget getTableWidget() {
		return table;
	}

	@Override
	public void update() {
		if (table != null) {
			// the widget's search box and export button are in the shared header: keep the widget, new data
			table.setModel(view.getSource());
			content.refresh();
			return;
		}
		List<String> hidden = Env.getPage() instanceof FilterPage ? ((FilterPage) Env.getPage()).getHiddenColumns()
				: new ArrayList<>();
		table = new EyeTableWidget(view.getSource(), hidden, header, "Ticker");
		content.add(table);
		content.refresh();
	}

	@Override
	protected int getMinRowsRequired() {
		return 1;
	}
}
