/*
 * Shows the list of background backtests in a dock of the holding view and lets the user refresh,
 * launch, delete or clear them. The static updateData starts a worker that fetches the list table
 * from ClientBacktestService off the UI thread. Its done step stores that table in the
 * HoldingPage's backtests vodel and re-renders the dock; a failure puts an error panel with a
 * retry button in the dock instead. All callers share the static checkForData worker. On the
 * instance side, display picks an empty-state message or the table, and configureTable adds
 * renderers and buttons once the superclass has built the table.
 */
package eye.swing.pick;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.HoldingPage;
import eye.service.ServiceEnv;
import eye.service.stock.BacktestService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.EyeWorker;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.Sizes;
import eye.swing.common.table.TableView;
import eye.swing.table.EyeCellRenderer;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeTable;
import eye.transfer.EyeType;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.backtest.BacktestListVodel;
import eye.vodel.backtest.ClientBacktestService;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

public class BacktestListView extends TableView<BacktestListVodel> {

	/**
	 * Most recent update worker, or null once its done or handleThrowable has run; updateData
	 * reads it only to decide whether the next request should be delayed.
	 */
	private static EyeWorker checkForData = null;

	

	public static EyeDock createDock() {
		EyeDock backtestDock = S.docker.north("Background Backtests", null);
		// Activating the dock triggers a refresh with no button to disable or re-enable.
		backtestDock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(final DockableFrameEvent arg0) {
				updateData(null);
			}

			@Override
			public String toString() {
				return "updater";
			}
		});
		return backtestDock;
	}

	/**
	 * Synchronized on the class, so checking and replacing checkForData cannot interleave between
	 * callers. The trigger button stays disabled until done re-enables it, which happens only when
	 * the root is still a live HoldingView.
	 */
	public static synchronized void updateData(final EyeButton trigger) {
		if (trigger != null) {
			trigger.setEnabled(false);
		}
		int delay = 0;
		try {
			// A request made while an earlier worker is still running is delayed by 1000 passed to
			// execute; the earlier worker is not cancelled, only its reference is replaced.
			if (checkForData != null) {
				if (checkForData.isInProgress()) {
					delay = 1000;
				}
			}
		} catch (Throwable e) {
			ServiceEnv.report(e);
		}

		Log.config("Request Backtest List Update", "backtest");
		checkForData = new EyeWorker() {

			EyeTable table;

			@Override
			protected void doInBackground() {
				table = ClientBacktestService.get().getTableForBacktestList();
				// The blank Boolean column is added only when there are rows; configureTable hangs
				// the delete icon on that " " column, and an empty table makes display show the
				// empty-state message instead.
				if (table.getRowCount() > 0) {
					table.addColumn(" ", EyeType.Boolean);
					table.adjustRowSizes();
				}
			}

			@Override
			protected void done() {
				Log.config("Update backtest list", "backtest");
				// The fetched table is applied only if the root is still a HoldingView that is not
				// dead; otherwise it is dropped.
				if ((S.root instanceof HoldingView) && !S.root.isDead()) {
					HoldingView view = (HoldingView) S.root;
					BacktestListVodel vodel = ((HoldingPage) view.vodel).backtests;
					vodel.setTable(table);
					EyeDock dock = view.backtestListDock;
					vodel.clearWidget();
					dock.setContentPane(renderChild(vodel));
					if (trigger != null) {
						trigger.setEnabled(true);
					}
				}
				Log.config("Finished Update backtest list", "backtest");
				// Clearing the field marks that no update is running, so the next request starts
				// without delay.
				checkForData = null;
			}

			@Override
			protected void handleThrowable(final Throwable e) {
				Log.config("handle throwable", e, "backtest");
				super.handleThrowable(e);
				EyeBorderPanel errorPanel = LazyPanel.createErrorReport(e);
				// The retry button passes itself to updateData, so it is disabled while the retry
				// runs.
				errorPanel.south(new EyeButton("Try again") {
					@Override
					public void actionPerformed(ActionEvent e) {
						updateData(this);
					}
				});
				HoldingView view = (HoldingView) S.root;
				EyeDock dock = view.backtestListDock;
				dock.setContentPane(errorPanel);
				Log.config("Finished handling throwable", "backtest");
				checkForData = null;
			}
		};
		checkForData.execute(delay);
	}

	@Override
	public void display() {
		DEBUG = false;
		if (vodel.getRowCount() == 0) {
			MigPanel panel = new MigPanel();
			panel.addLine(new JLabel(
					Sizes.getScaledHTMLHeader() + 
					" <h1>You have no background backtests. </h1>Backtest tasks are only saved if you chose to run them in the background."));
			EyeButton button = new EyeButton("Check for backtest") {
				@Override
				public void actionPerformed(ActionEvent e) {
					updateData(this);
				}
			};
			button.setButtonStyle(EyeButton.HYPERLINK_STYLE);
			panel.addLine(button);
			add(panel);
		} else {
			createTable();
		}
	}

	@Override
	protected JComponent createPopupContents() {
		JComponent content = super.createPopupContents();
		@SuppressWarnings("unchecked")
		final LinkedHashMap<String, String> selectedRow = (LinkedHashMap<String, String>) getVodel()
				.getValue();
		String status = selectedRow.get("status");
		if ("ready".equals(status)) {
			EyeButton button = new EyeButton("Launch") {
				@Override
				public void actionPerformed(ActionEvent e) {
					ClientBacktestService.get().requestLaunch(
							selectedRow.get("label"));
				}
			};
			button.asRaised();
			content.add(button);
		}
		return content;
	}

	@Override
	protected void doReload() {
		// Clears the view and the vodel's widget, then lets the static update fetch fresh data and
		// re-render it into the dock.
		removeAll();
		vodel.clearWidget();
		BacktestListView.updateData(null);
	}

	@Override
	protected String getCatName() {
		return "backtest";
	}

	// configure table

	private void configureTable() {
		// Needs tableWidget, so it may run only after super.display(), which is the order
		// createTable keeps.
		Log.config(() -> "configure table", "table");
		tableWidget.setColumnWidth("status", Sizes.scale(150));
		tableWidget.setCellRenderer("status", new BacktestListRenderer(
				tableWidget));
		tableWidget.setCellRenderer(" ", new EyeCellRenderer(tableWidget) {
			private final ImageIcon delete = ImageUtil.getScaledIcon(
					"delete-icon", 20, 20);

			@Override
			public void formatCell(EyeType type, JLabel cell, Object value,
					int rowHeight, int cellWidth, boolean isSelected) {
				setIcon(delete);
			}

			@Override
			public boolean onAction(int row, int col) {
				// Deletes the selected task. It removes the first row whose column 1 equals the
				// selected label, fires a data change, then asks the service in the background to
				// remove the task. For example, if that label sits in row 2, row 2 is removed.
				final String realLabel = (String) vodel.getValue("label");
				boolean found = false;
				for (int i = 0; i < vodel.getRowCount(); i++) {
					if (realLabel
							.equals(vodel.getSource().getValueAt(i, 1))) {
						vodel.getSource().getTable().removeRow(i);
						found = true;
						break;
					}
				}
				assert found : "Whoops, could not find " + realLabel;

				// The table changes at once, before the server removal finishes; the worker's
				// empty done step means no refresh follows.
				vodel.getSource().fireTableDataChanged();
				new EyeWorker() {
					@Override
					protected void doInBackground() {
						ClientBacktestService.get().removeTask(realLabel);
					}

					@Override
					protected void done() {
					}

				}.execute();
				return true;
			}
		});
		tableWidget.setColumnWidth(" ", 10);

		tableWidget.addButton(new EyeButton("Refresh data") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				BacktestListView.updateData(this);
			}
		}, new CC().dockWest());

		tableWidget.addButton(new EyeButton("Clear All") {
			@Override
			public void actionPerformed(final ActionEvent e) {
				final EyeButton clear = this;
				// Clears every task on the server in the background, then refreshes with this
				// button as the trigger.
				new EyeWorker() {
					@Override
					protected void doInBackground() {
						Env.getConnectionService().get(
								"BackgroundControl/clearAll", null);
					}

					@Override
					protected void done() {
						Log.config("Finished adding task", "backtest");
						BacktestListView.updateData(clear);
					}
				}.execute();
			}
		}, new CC().dockWest());
	}

	private void createTable() {
		// Order matters: the superclass creates the table widget that configureTable then changes.
		super.display();
		configureTable();
	}

	private final class BacktestListRenderer extends EyeCellRenderer {
		private final Icon ready;

		private final Icon waiting;

		private final Icon error;

		private BacktestListRenderer(EyeTableWidget widget) {
			super(widget);
			ready = ImageUtil.getScaledIcon("check210.png", 20, 20);
			waiting = ImageUtil.getScaledIcon("wait.png", 20, 20);
			error = ImageUtil.getScaledIcon("alert-filled.png", 20, 20);
		}

		@Override
		public void formatCell(EyeType type, JLabel cell, Object value,
				int rowHeight, int cellWidth, boolean isSelected) {
			// The status string is mapped with Status.valueOf, which throws for a string that is
			// not a Status constant. ready shows an underlined "launch" link, error shows red
			// text, and every other status shows "waiting".
			BacktestService.Status status = BacktestService.Status.valueOf((String) value);
			if (status == BacktestService.Status.ready) {
				cell.setIcon(ready);
				cell.setText("<html><u>launch</u>");
				cell.setForeground(ColorService.hyperlink);
			} else if (status == BacktestService.Status.error) {
				cell.setIcon(error);
				cell.setText("error");
				cell.setForeground(ColorService.redText);
			} else {
				cell.setIcon(waiting);
				cell.setText("waiting");
				cell.setForeground(ColorService.waiting);
			}
		}

		@Override
		public boolean onAction(int row, int col) {
			// Only column 0 reacts; a click there returns true only when the selected row is ready
			// and a launch was requested.
			if (col > 0) {
				return false;
			}
			@SuppressWarnings("unchecked")
			LinkedHashMap<String, String> selected = (LinkedHashMap<String, String>) vodel
					.getValue();
			BacktestService.Status isReady = BacktestService.Status.valueOf(selected.get("status"));
			if (isReady == BacktestService.Status.ready) {
				ClientBacktestService.get().requestLaunch(
						selected.get("label"));
				return true;
			}
			return false;
		}

	}
}
