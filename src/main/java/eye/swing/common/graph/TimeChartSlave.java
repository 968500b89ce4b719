/*
 * Keeps a chart panel in step with the time table model behind a master TimeChartView, whose vodel
 * and source it reads. The slave registers itself as a table listener on that source. Table
 * changes and vodel refreshes both mark the slave as needing an update, and only start one while
 * its dock is showing.
 */
package eye.swing.common.graph;

import eye.client.yaml.TimeTableModel;
import eye.swing.LazyAction;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyePanel;
import eye.vodel.common.graph.TimeChartVodel;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Listens to TimeTableModel, updates automatically when selected
 *
 */
public abstract class TimeChartSlave extends DataSlave implements
		TableModelListener {
	protected TimeChartView view; // master
	protected EyePanel sharedWrapper;
	/**
	 * The table listener is attached here and again on every vodel refresh, so a source that is
	 * null now, or replaced later, still gets this slave as a listener.
	 */
	protected TimeChartSlave(TimeChartView view, String frameTitle, String frameIcon) {
		super(frameTitle, frameIcon);
		this.view = view;
		getVodel().addVodelRefreshHandler((event) -> {
			config(() -> TimeChartSlave.this + "  refresh");
			ensureTableListener();
			checkForUpdate();
		});
		ensureTableListener();		
	}

	@Override
	public boolean isMasterLive() {
		return view.vodel.isLive();
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		checkForUpdate();
	}

	@Override
	protected String getCatName() {
		return "chart";
	}


	protected TimeTableModel getModel() {
		return getVodel().getSource();
	}

	@Override
	protected TimeChartVodel getVodel() {
		return view.getVodel();
	}

	@Override
	protected void init() {

	}

	@Override
	protected void onSwitch() {
		// Moves the view's shared component into this slave's wrapper; nothing happens until a
		// subclass sets sharedWrapper.
		if (sharedWrapper != null) {
			sharedWrapper.removeAll();
			sharedWrapper.add(view.shared);
		}
	}
 
	private void checkForUpdate() {
		// The flag is set even while the dock is hidden, leaving the update pending.
		needsUpdate = true;
		// only a showing slave starts an update
		if (dock.isShowing()) {
			config(() -> TimeChartSlave.this + "  table update");
			new LazyAction() {
				@Override
				public void run() {
					// Visibility is checked again when the action runs.
					if (TimeChartSlave.this.dock.isShowing()) {
						startUpdate();
					}
				}
			};
		}
	}


	private void ensureTableListener() {
		// With no source yet there is nothing to listen to; the next refresh tries again.
		if (view.vodel.getSource() != null) {
			view.vodel.getSource().ensureTableModelListenerIsAdded(this);
		}
	}

}
