package eye.swing.treemap;

import eye.swing.common.DataSlave;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.vodel.common.TickerMapVodel;

import java.awt.BorderLayout;

/**
 * A docked panel that shows the results of a ticker map another way (a table, pies, bars, a scatter chart). It
 * is updated when the map refreshes, and takes the map's shared header widgets while it is shown.
 */
public abstract class PickMapSlave extends DataSlave {
	protected final TickerMapView view;
	protected final TickerMapVodel vodel;
	protected MigPanel header;
	/** holds the map's shared widgets (e.g. the date range) while this slave is shown */
	protected EyePanel sharedWrapper;

	public PickMapSlave(TickerMapView view, String title, String icon) {
		super(title, icon);
		this.view = view;
		this.vodel = view.getVodel();
	}

	@Override
	public abstract void update();

	@Override
	protected String getCatName() {
		return "treeMap";
	}

	@Override
	protected TickerMapVodel getVodel() {
		return vodel;
	}

	@Override
	protected void init() {
		content = new EyeBorderPanel();
		header = new MigPanel();
		sharedWrapper = new EyePanel();
		// The wrapper sits centred in the header and stays empty until onSwitch moves the shared
		// widgets into it.
		header.add(sharedWrapper, new net.miginfocom.layout.CC().pushX().alignX("center"));
		content.add(header, BorderLayout.NORTH);
		add(content);
	}

	@Override
	protected boolean isMasterLive() {
		// The master is live only while the map has a vodel and that vodel is live.
		return view.vodel != null && view.vodel.isLive();
	}

	/** the map has new data: update now if shown, otherwise when next shown */
	@Override
	protected void onMapRefresh() {
		// The flag is set even while hidden, so a slave that misses a refresh still updates once
		// it is shown.
		needsUpdate = true;
		if (dock.isShowing()) {
			triggerUpdate();
		}
	}

	@Override
	protected void onSwitch() {
		if (sharedWrapper != null && view.sharedContent != null) {
			// A Swing component has only one parent, so adding the shared content here takes it
			// away from wherever it was shown before; revalidate lays it out again.
			sharedWrapper.removeAll();
			sharedWrapper.add(view.sharedContent);
			sharedWrapper.revalidate();
		}
	}
}
