/*
 * An order table with two row buttons, one to delete and one to modify a trade, and both refuse
 * students with a message. Delete reads the row's order id and removes the order in a background
 * worker, then reports when done. Modify attaches a new edit child, fills it from this table, and
 * asks a matching view to open it. The row's HTML value is the order handle, plus a price note for
 * pending orders.
 */
package eye.page.folio;

import eye.client.service.stock.EqClientAuthService;
import eye.service.ServiceEnv;
import eye.service.stock.OrderService;
import eye.swing.PageWorker;
import eye.swing.folio.OrderTableView;
import eye.util.DateUtil;
import eye.util.LinkedEyeMap;
import eye.vodel.common.TableVodel;
import eye.vodel.common.screen.ButtonVodel;

import java.util.Date;

public class OrderTableVodel extends TableVodel {
	/**
	 * The edit child now attached. It stays null until Modify is first used, and each use of
	 * Modify replaces it.
	 */
	public UpdateOrderVodel editOrder;

	public OrderTableVodel() {
		super("orders");

		rowButtons.add(new ButtonVodel("Delete Trade", e -> {
			if (EqClientAuthService.get().isStudent()) {
				ServiceEnv.report(
						"<HTML>Sorry, students may not delete trades. <br>If you must delete a trade, you will need to share your portfolio with a professor or TA, and he/she will be able to delete the trade for you");
			} else {
				long orderId = (Long) ((LinkedEyeMap)getValue()).require("order-id");
				new PageWorker() {

					@Override
					protected void doInBackground() {
						PortfolioDataService.get().deleteOrder(orderId);
					}

					@Override
					protected void done() {
						ServiceEnv.report("Deleted order.");
					}
					
				};
			}
		}));

		rowButtons.add(new ButtonVodel("Modify Trade", e -> {
			if (EqClientAuthService.get().isStudent()) {
				ServiceEnv.report(
						"<HTML>Sorry, students may not modify trades. <br>If you must  modify a trade, you will need to share your portfolio with a professor or TA, and he/she will be able to delete the trade for you");
			} else {

				// Removing the old edit child first means only one edit child is attached at a
				// time.
				if (editOrder != null) {
					remove(editOrder);
				}
				editOrder = new UpdateOrderVodel();
				add(editOrder);
				editOrder.updateFromOrderTable(this);
				// Only an OrderTableView widget is told to open the editor. With any other widget
				// the child is added but not shown.
				if (getWidget() instanceof OrderTableView) {
					((OrderTableView) getWidget()).editOrder();
				}
			}
		}));

		usePopup = true;
	}
	@Override
	public String getValueAsHtml() {
		LinkedEyeMap<Object> val = (LinkedEyeMap<Object>)getValue();
		Object orderId = val.require("order-id");
		String start = OrderService.get().toHandle(orderId, getTable());
		if (((Boolean)val.require("is-pending"))) {
			// For example, a pending order dated day D gets a note naming day D+1.
			Date date = (Date)val.require("date");
			// pending orders fill at the next day's opening price
			date = DateUtil.addDays(date, 1);
			start+="<br><br><i>Note:The current price is an estimate only, will be replaced by the opening price on " + DateUtil.format(date);
			
		}
		
		
		return start;
	}
}
