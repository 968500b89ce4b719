package eye.swing.folio;

import eye.page.folio.OrderTableVodel;
import eye.page.folio.PortfolioDataService;
import eye.page.folio.UpdateOrderVodel;
import eye.service.ServiceEnv;
import eye.service.stock.StockOrder;
import eye.swing.EyeDialog;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.common.table.TableView;
import eye.swing.stock.OrderView;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The trades of a portfolio; a trade can be changed in a dialog.
 */
public class OrderTableView extends TableView<OrderTableVodel> {

	/** opens the form of the trade being changed (the vodel's editOrder); OK sends the change */
	public void editOrder() {
		final UpdateOrderVodel edit = vodel.editOrder;
		if (edit == null) {
			return;
		}
		EyeDialog dialog = new EyeDialog() {
			@Override
			protected JComponent createContent() {
				setTitle(edit.getLabel());
				edit.clearWidget();
				return (OrderView) SwingRenderingService.get().renderVodel(edit);
			}

			@Override
			protected boolean run() {
				if (!S.setEditor(null)) {
					return false;
				}
				edit.orders = new ArrayList<>();
				String error = edit.addOrder();
				if (error != null) {
					report(error);
					return false;
				}
				final List<StockOrder> orders = edit.orders;
				for (StockOrder order : orders) {
					order.orderId = edit.orderId;
				}
				// not a PageWorker: the reload kills this page, which cancels (interrupts) its workers
				new Thread(() -> {
					try {
						PortfolioDataService.get().updateOrder(orders);
						PortfolioDataService.get().checkForPortfolioReload();
						ServiceEnv.report("Changed the trade.");
					} catch (Throwable t) {
						ServiceEnv.report(t);
					}
				}, "modify trade").start();
				return true;
			}
		};
		dialog.display();
	}

}
