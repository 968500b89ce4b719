package eye.swing.common;

import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import eye.page.stock.PickFilterPage;
import eye.page.stock.PickMapVodel;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.LazyAction;
import eye.swing.LazyPanel;
import eye.swing.S;
import eye.swing.table.EyeTableWidget;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.logging.Log;
import eye.util.swing.ImageUtil;
import eye.vodel.common.EyeTableVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Docked panel that updates itself from the data of a table vodel.
 */
public abstract class DataSlave extends EyePanel {
	public final EyeDock dock;

	/** for tracking - called 'title' because this is what the user sees */
	public String frameTitle;

	public boolean needsUpdate;
	protected EyeBorderPanel content;

	// util - true after init()
	protected boolean inited;
	/**
	 * true after init the minion for actual data (and onDataInit() is called - which defaults to calling
	 * update)
	 */
	protected boolean dataInited;
	public boolean DEBUG;

	/**
	 * @param frameTitle
	 * @param icon
	 */
	public DataSlave(final String frameTitle, String icon) {
		setLayout(new BorderLayout());

		this.frameTitle = frameTitle;
		// a dock with this title may still exist
		S.docker.destroy(frameTitle);

		dock = S.docker.south(frameTitle, icon, new LazyPanel() {
			@Override
			public JComponent create() {
				DataSlave.this.triggerUpdate();
				return DataSlave.this;
			}
		});
		dock.view = this;
		dock.setTransient(true);

		String helpText = getSlaveToolTip();
		if (helpText != null) {
			dock.setHelpText(helpText);
		}

		dock.setDefaultListener(new DockableFrameAdapter() {
			@Override
			public void dockableFrameActivated(DockableFrameEvent e) {
				// an update might have occurred while we were not present
				DataSlave.this.startUpdate();
			}

			@Override
			public String toString() {
				return "Data Slave updator";
			}
		});

		setUI(ColorService.sexyControlUI.copy());
	}

	/**
	 * Removes an associated dock, or other clean up
	 */
	public void destroy() {
		S.docker.destroy(frameTitle);
	}

	public void display() {
		S.docker.showFrame(frameTitle);
	}

	public String getReturnLabel() {
		TermVodel customReturn = (TermVodel) Env.get("score");
		if (customReturn == null) {
			if (Env.getPage() instanceof PickFilterPage) {
				PickFilterPage pickFilter = (PickFilterPage) Env.getPage();
				PickMapVodel tickers = (PickMapVodel) pickFilter.tickers;
				return "<HTML>Returns from  " + DateUtil.format(tickers.range.low.getValue()) + "<br> to "
						+ DateUtil.format(tickers.range.high.getValue());
			}
			return "Returns 1 month";
		}
		String scoreLabel = "Return";

		if (customReturn.op.equals(Ops.CHANGE)) {
			TermVodel child = customReturn.getChild(0);
			TermVodel days = customReturn.getChild(1);

			if (child instanceof ValueTermVodel && days instanceof ValueTermVodel) {
				String value = ((ValueTermVodel) child).getValue().toString();
				ValueTermVodel daysV = (ValueTermVodel) days;
				if (daysV.getValue() instanceof Number) {
					int numDays = ((Number) daysV.getValue()).intValue();
					scoreLabel = value + " return since " + numDays + " days";
				}
			}
		}
		return scoreLabel;
	}

	/**
	 * Marks the dock as out of date, if there is one.
	 * 
	 * @param dirty
	 */
	public void setOutOfDate(boolean dirty) {
		if (dock != null) {
			// could be loaded without a dock
			dock.setOutOfDate(dirty);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " for " + getVodel().toHandle();
	}

	/**
	 * designed to be called by update trigger events - fired by changes to the model. also fired on
	 * initialization
	 */
	public final void triggerUpdate() {
		if (isMasterLive()) {
			needsUpdate = true;
			startUpdate();
		}
	}

	protected void config(Callable<String> message) {
		Log.config(message, getCatName());
	}

	/**
	 * For logging
	 */
	protected abstract String getCatName();

	protected int getMinRowsRequired() {
		return 2;
	}

	/**
	 * Help text for the dock, or null for none
	 */
	protected String getSlaveToolTip() {
		return null;
	}

	protected EyeTableModel getSource() {
		return getVodel().getSource();
	}

	protected abstract EyeTableVodel getVodel();

	/**
	 * Called once, on the first pending update
	 */
	protected abstract void init();

	protected abstract boolean isMasterLive();

	protected void noResults() {
		JLabel l = new JLabel(ImageUtil.getIcon("lib/images/noResults.png"));
		l.setText("You need at least two data points");
		addCenter(l);
	}

	/**
	 * After the first data event
	 */
	protected void onDataInit() {
		update();
	}

	protected void onMapRefresh() {
	}

	/**
	 * Called when the UI switches to us when we don't need update
	 */
	protected void onSwitch() {
	}

	protected final void startUpdate() {
		if (S.docker.clearing) {
			return;
		}
		if (needsUpdate) {
			// reset
			removeAll();
			if (inited) {
				if (content != null) {
					add(content);
				}
			} else {
				inited = true;
				init();
			}

			needsUpdate = false;
			if (getVodel().getRowCount() < getMinRowsRequired()) {
				noResults();
			} else if (!dataInited) {
				dataInited = true;
				config(() -> "Data Init for data minion" + this);
				onDataInit();

			} else {
				update();
			}
		}
		refresh();
		new LazyAction() {
			@Override
			public void run() {
				DataSlave.this.refresh();
			}
		};
		// this means we already know about the last data
		if (!needsUpdate && inited && getVodel().getRowCount() > 1) {
			onSwitch();
		}
	}

	/**
	 * Called only if needsUpdate was true and there are enough rows.
	 */
	protected abstract void update();

	/**
	 * to allow switching between MIG and BorderLayout
	 * 
	 * @param component
	 */
	private void addCenter(JComponent component) {
		LayoutManager mgr = getLayout();

		if (mgr instanceof MigLayout) {
			// reset the constraints
			removeAll();
			EyePanel fill = new EyePanel(new BorderLayout());
			fill.add(component);

			add(fill, new CC().height("100%").width("100%"));
		} else if (mgr instanceof BorderLayout) {
			add(component);
		} else {
			Log.warning(mgr.getClass().getSimpleName() + " does not have an implementation for addCenter");
			add(component);
		}
	}

	/**
	 * Provides access to a table widget
	 */
	public interface IsTableSlave {
		public EyeTableWidget getTableWidget();
	}
}
