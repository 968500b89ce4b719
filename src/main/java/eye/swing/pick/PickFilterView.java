/*
 * Screener view that adds refresh, backtest, save and publish buttons to the toolbar,
 * trading-rules and editor docks, and a results menu with backtest and polling items. Publishing
 * builds a watchlist page that follows the saved screener and asks before reusing an existing
 * name. updateAsOf sets the tickers' date range to a window of up to three months after the given
 * date, capped at the present, then asks the account data service for a "past" update on a server
 * worker.
 */
package eye.swing.pick;

import eye.client.service.stock.ClientPositionService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.LoadTreeVodel;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.page.stock.WatchlistPage;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.ServerWorker;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenuItem;
import eye.swing.stock.ResultsMenu;
import eye.swing.strack.EyeToolBar;
import eye.transfer.EyeType;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class PickFilterView<P extends PickFilterPage> extends
		FilterView<P> {

	public static final class PublishedWatchlistPage extends WatchlistPage {
		/**
		 * The constructor does all the work: it names the page, installs the onCreate step and
		 * navigates to it. If the user declines the duplicate-name prompt, it returns before
		 * setLabel and goForward, so the page is never shown.
		 */
		PublishedWatchlistPage(final PickFilterPage vodel) {
			/*
			 * Create a new watchlist page that follows the saved screener
			 */
			EyeRef ref = new EyeRef(vodel);
			// For example, a screener labelled "Momentum " gives "Follow Momentum".
			String label = "Follow " + vodel.getSimpleLabel().trim();
			LoadTreeVodel.LoadNode node = NavService.get().getMyNode(label,
					EyeType.watchlist);
			if (node != null) {

				int result = JOptionPane.showConfirmDialog(eye.swing.S.root,
						"<HTML>You already have a watchlist <b>" + label
								+ "</b>. Are you sure you want to create another?",
						"Already Exists", JOptionPane.YES_NO_OPTION);
				if (result == JOptionPane.YES_OPTION) {
					// Confirming a duplicate switches to a blank label rather than reusing the
					// existing name.
					label = getBlankLabel();
				} else {
					return;
				}
			}
			setLabel(label);
			// Runs once the page is created. It adds a reference to the screener as an input
			// filter and fires it. The description is a header plus the screener's own
			// description, unless that description contains the quick-start marker.
			onCreate = () -> {
						inFilters.addValue(ref);
						inFilters.updateLastFired();
						String description = "<h1> Watchlist based on "
								+ vodel.getSimpleLabel()
								+ "</h1>";

						if (!vodel.summary.description
								.getValue().contains("StockScreenerQuickStartOverview")) {
							description = description
									+ vodel.summary.description
											.getValue();
						}
						summary.description.setValue(
								description, true);
					};

			NavService.get().goForward(this);
		}

		/*
		 * save the watchlist, then refresh navigation
		 */
		@Override
		public void doFirstUpdate(Future realWorker) {
				// Saves with the given worker, then marks navigation as stale and updates it so
				// the new watchlist appears.
				HasAccountDataService.get().save(realWorker);
				NavService.get().needsUpdate = true;
				NavService.get().update();
		}

		@Override
		public PageVodel newInstance(boolean copyCrumbs) {
			// Returns a plain WatchlistPage, so a new instance does not repeat this constructor's
			// prompt and navigation.
			return new WatchlistPage();
		}
	}
	/**
	 * Created in doRenderBeforeData and cleared in doNullifyFields.
	 */
	public EyeDock editorDock;

	@Override
	public void customizeToolBar(EyeToolBar toolBar) {
		toolBar.split();
		toolBar.add(createRefreshButton());
		toolBar.add(createBacktestButton());
		toolBar.add(createSaveButton());
		toolBar.add(createPublishButton());
	}

	@Override
	public void updateAsOf(final Date date) {
		
		// The upper bound is three months after the date, or now if that lies in the future. A
		// date two months back therefore ends at the present, while a date a year back ends nine
		// months back.
		Calendar returnDate = Calendar.getInstance();
		returnDate.setTime(date);
		returnDate.add(Calendar.MONTH, 3);
		
		Calendar current = Calendar.getInstance();
		
		if (returnDate.after(current)) {
			returnDate = current;
		}
		
		((PickMapVodel) tickers.vodel).range.high.setValue(
				returnDate.getTime(), false);
		((PickMapVodel) tickers.vodel).range.low.setValue(date, false);
		doWaitingForServer(new ServerWorker() {
			@Override
			protected void doInBackground() {
				final HasAccountDataService service = (HasAccountDataService) Env
						.getDataService();
				service.update(realWorker, "past", null);
			}
		});
	}

	@Override
	protected void createBacktestMenuItem(EqMenuBar menuBar) {
		resultMenu = new ResultsMenu(this, EyeType.pickFilter) {
			@Override
			protected void customize() {
				new EyeMenuItem("Backtest", "control B", this) {

					@Override
									public void actionPerformed(
											final ActionEvent event) {
										// Control B runs this view's backtest update.
										PickFilterView.this.backtest.backtestUpdate();
									}
				};
				new EyeMenuItem("Poll for Backtest Results", this) {
					@Override
					public void actionPerformed(final ActionEvent event) {
						// Triggers the backtest poll and reports a message when its callback runs.
						ClientBacktestService
								.get()
								.triggerTimer(
										() -> {
													ServiceEnv
															.report("Checked for new backtest results");
												});
					}
				};
			}
		};
		menuBar.add(resultMenu);
	}

	// publish as Watchlist
	protected Component createPublishButton() {
		EyeButton publish = new EyeButton() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Only a saved, unmodified screener can be published, since the watchlist refers
				// to it through an EyeRef.
				if (!vodel.isNewRecord()
						&& !vodel.isDirty()) {
					new PublishedWatchlistPage(vodel);
				} else {
					ServiceEnv
							.report("You must save your screener before you can use it in a watchlist");
				}
			}
		};
		ImageIcon publishIcon = ImageUtil.getScaledIcon("lib/images/watchlist.png", 20,
				20);
		publish.setToolTipText("<HTML>Publish as Watchlist"
				+ "<br><i> Creates a new watchlist based on this screener");
		publish.setIcon(publishIcon);
		return publish;
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		editorDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		// The trading-rules dock is created before the superclass's docks and the editor dock
		// after them.
		tradingDock = eye.swing.S.docker.north(
				"Trading Rules", "tradingModel.png");
		super.doRenderBeforeData();

		editorDock = eye.swing.S.docker.north("Editor",
				"pickFilter.png");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		renderTradingRules("Trading Rules",
				"<HTML>Apply Trading Rules");

	}

	@Override
	protected void waitingFor() {
		super.waitingFor();

		ClientPositionService.get();

	}

}
