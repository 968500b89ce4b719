package eye.page.folio;

import eye.page.stock.OrderVodel;
import eye.service.stock.TickerService;
import eye.util.LinkedEyeMap;

import java.util.Date;

/**
 * Edits a trade picked in the order table of a portfolio.
 */
public class UpdateOrderVodel extends OrderVodel {

	/** the id of the trade being changed */
	public Long orderId;

	public UpdateOrderVodel() {
		setLabel("Modify Trade");
	}

	/** fills the fields from the selected row of the table */
	public void updateFromOrderTable(OrderTableVodel table) {
		// The table's value is the selected row, keyed by column name.
		LinkedEyeMap<Object> row = (LinkedEyeMap<Object>) table.getValue();
		orderId = (Long) row.require("order-id");
		Object tickerId = row.get("TickerId");
		if (tickerId != null) {
			TickerService.Ticker t = TickerService.get().getTickerById(tickerId.toString());
			// An unknown ticker id is shown as the id itself.
			ticker.setValue(t == null ? tickerId.toString() : t.getSymbol(), false);
		}
		Object count = row.get("shares");
		// Fields whose cell is missing or of another type keep their current value.
		if (count instanceof Number) {
			shares.setValue(((Number) count).doubleValue(), false);
		}
		Object cost = row.get("price");
		if (cost instanceof Number) {
			price.setValue(((Number) cost).doubleValue(), false);
		}
		Object when = row.get("date");
		if (when instanceof Date) {
			date.setValue((Date) when, false);
		}
	}
}
