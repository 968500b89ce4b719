/*
 * A dialog that gathers orders one at a time and imports them into the simulated brokerage.
 * createContent refuses to open unless the brokerage is a connected SimBrokerageService. Each Add
 * More click validates the current entry through orderVodel.addOrder, then builds a fresh
 * OrderView whose model shares the same orders list, and swaps that view into the wrapper. On
 * confirm, run accepts any pending entry, then updates positions from the collected orders,
 * imports them and saves positions.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.service.stock.ClientPositionService;
import eye.page.stock.OrderVodel;
import eye.service.integration.BrokerageService;
import eye.service.integration.SimBrokerageService;
import eye.service.stock.PositionService;
import eye.service.stock.StockOrder;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.widget.EyeBorderPanel;
import eye.util.StringUtil;
import eye.util.UserException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public class ImportStockDialog extends EyeDialog {

	protected OrderVodel orderVodel;
	EyeButton addMore;
	OrderView orderView;
	EyeBorderPanel wrapper;
	
	public ImportStockDialog() {
		super();
	}

	/**
	 * Handed to every new OrderVodel in createOrderView, so orders added across successive views
	 * accumulate here.
	 */
	List<StockOrder> orders = new ArrayList<>();

	/**
	 * On a rejected entry it reports the error text from orderVodel.addOrder, moves editing back
	 * to the ticker and returns false.
	 */
	public boolean addOrder() {
		S.setEditor(null);
		clearWarning();
		String error = orderVodel.addOrder();
		if (error != null) {
			report(error);
			S.setEditor(orderView.ticker.getDisplay());
			return false;
		}
		return true;
	}
	
	public void createOrderView() {
		orderVodel = OrderVodel.ensureNewImportOrder();
		PositionService.get();
		// Reusing the same list keeps earlier orders when a fresh model replaces the previous one.
		orderVodel.orders = orders;
		orderVodel.clearWidget();
		
		orderView = (OrderView) SwingRenderingService.get()
				.renderVodel(orderVodel);
		orderView.date.next(addMore);
		new LazyAction() {

			@Override
			public void run() {
				S.setEditor(orderView.ticker.getDisplay());
			}
		};
	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		addMore = new EyeButton("Add More") {

			@Override
			public void actionPerformed(ActionEvent e) {
				// A new view is built only after the entry is accepted, so a rejected entry stays
				// on screen for correction.
				if (addOrder()) {
					createOrderView();
					wrapper.center(orderView);
				} 
			}
		};

		buttonPanel.add(addMore);
		addMore.asRaised();
	}
	

	
	@Override
	protected JComponent createContent() {
		// A connected brokerage that is not SimBrokerageService is refused just like a
		// disconnected simulator.
		if (!(BrokerageService.get() instanceof SimBrokerageService) || 
				!BrokerageService.get().isConnected()) {
			new LazyAction() {

				@Override
				public void run() {
					callCancel();
				}
			};
			// The cancel is scheduled first, because throwing here aborts content creation.
			throw new UserException("Must be connected to Tradewell " +
					"Simulator to import trades",true);
		}

		wrapper = new EyeBorderPanel();		
		setTitle("Import Trades");
		createOrderView();
		wrapper.center(orderView);
		return wrapper;
	}

	protected void doAddOrders() {
		SimBrokerageService.get().importOrders(orderVodel.orders);
		ClientPositionService.get().savePositions(true);
	}

	@Override
	protected boolean run() {
		if (!S.setEditor(null))
			return false;
		// An empty ticker means there is no pending entry, so only the orders already added are
		// used; otherwise the entry must pass addOrder or run returns false.
		if (StringUtil.isEmpty(orderVodel.ticker.getValue())
				|| addOrder()) {
			// With no orders, nothing is imported, yet run still returns true.
			if (orderVodel.orders.size()>0) {
				ClientPositionService.get().updateFromOrders(orderVodel.orders);
				doAddOrders();
			}
			return true;
		} else
			return false;
	}
	
	

	
}
