/*
 * Popup shown for the row chosen in a ticker map: doBegin reads that row from the view's vodel,
 * records the ticker and row id, and points the page's current security at it. It then builds an
 * overview with the security widget, position info and a tabbed summary/tear-sheet pane, plus a
 * button bar that subclasses fill through addButtons. State is shared through the FilterPage from
 * Env: its tickers map, its tearSheet ref and popupTabIndex. The tab listener stores the selected
 * tab and a tear-sheet change resets it to 0, so reopening the popup restores the last tab.
 * Brokerage helpers build buy, short and exit buttons that are disabled when trading is not
 * possible.
 */
package eye.swing.pick;

import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.PartialLineBorder;

import eye.client.service.stock.ClientPositionService;
import eye.client.service.stock.TearSheetService;
import eye.page.stock.EyeRef;
import eye.page.stock.FilterPage;
import eye.page.stock.NavService;
import eye.service.integration.BrokerageService;
import eye.service.stock.EyePosition;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.TickerService;
import eye.swing.ColorService;
import eye.swing.EyeButton;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.Sizes;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.strack.SecView;
import eye.swing.treemap.ResultPopup;
import eye.swing.treemap.TickerMapView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.transfer.EyeType;
import eye.util.EyeMap;
import eye.util.NumberUtil;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.jdesktop.swingx.VerticalLayout;
import org.jdesktop.swingx.color.ColorUtil;

public abstract class TickerMapPopup<MapView extends TickerMapView> extends ResultPopup {

	protected MapView view;
	protected EyePanel moreInfo;
	protected String tickerId;
	protected TickerService.Ticker ticker;

	protected Object rowId;

	// keep track of tab index
	JTabbedPane pane;

	protected Runnable afterRealtimeUpdate;

	/** supply our Map panel to pop-up on choice */
	public TickerMapPopup(TickerMapView view) {
		// Unchecked cast: MapView is erased, so nothing is checked here at runtime.
		this.view = (MapView) view;

		// Only checked when assertions are enabled; the Swing setup below expects the event
		// thread.
		assert SwingUtilities.isEventDispatchThread();

		// a new tear sheet resets the remembered tab
		getPage().tearSheet.addValueChangeHandler(event -> getPage().popupTabIndex = 0);

	}

	/**
	 * Takes label and tooltip text from the signal for the given security label and applies the
	 * toolbox look.
	 */
	public static void confButton(EyeButton button, Signal signal,
			String securityLabel) {
		String tooltip = signal.getToolTip(securityLabel);
		String label = signal.getButtonLabel(securityLabel);
		button.setText(label);
		button.setForeground(Color.decode("#6C6D96").darker());
		button.setToolTipText(tooltip);
		button.setFont(Styles.Fonts.sectionInput);
		button.setButtonStyle(EyeButton.TOOLBOX_STYLE);
	}

	protected static JTabbedPane createTabPane() {
		JideTabbedPane pane = new JideTabbedPane();

		pane.setTabShape(4);

		// Only the selected tab gets a background colour; see PopupColorProvider.
		pane.setTabColorProvider(new PopupColorProvider(pane));
		pane.setFont(Styles.Fonts.fieldLabel);
		return pane;
	}

	// override to enact behavior
	public void buy() {
	}

	@Override
	public void doBegin() {
		super.doBegin();
		// Clears earlier content so repeated doBegin calls do not stack panels.
		panel.removeAll();

		@SuppressWarnings("unchecked")
		EyeMap<Object> selectedRow = (EyeMap<Object>) view.getVodel()
				.getValue();

		// tickerId may be null; only then is the page's current security left unchanged below.
		tickerId = (String) selectedRow.get("TickerId");
		ticker = TickerService.get().getTickerById(tickerId);
		rowId = selectedRow.get(TickerService.ROW_ID);

		FilterPage page = (FilterPage) Env.getPage();
		if (tickerId != null) {
			page.currentSec.setValue(tickerId, true);
		}

		panel.add(createContent());

		MigPanel buttons = new MigPanel(new LC().alignX("right").fill());

		/** create border for buttons */
		buttons.setBorder(new PartialLineBorder(Color.gray, 1, 1));

		buttons.setOpaque(true);
		buttons.setBackground(ColorService.resultsPopup);

		TickerMapVodel vodel = view.getVodel();

		// The tear-sheet button is offered only for the primary vodel.
		if (vodel.isPrimary()) {
			EyePanel wrapper = view.ensureTearSheetButton();
			buttons.add(wrapper);
		}

		buttons.addSep();

		addButtons(buttons);

		panel.add(buttons);

	}

	/**
	 * Returns null until PositionService reports an update, so callers treat "not yet loaded" the
	 * same as "no position".
	 */
	public EyePosition getPosition() {
		if (PositionService.get().isUpdated())
			return PositionService.get().getPosition(tickerId);
		else
			return null;

	}

	@Override
	public void init() {
		// Alpha 200 of 255 gives a partly transparent popup background.
		Color out = ColorUtil.setAlpha(ColorService.resultsPopup, 200);
		setBackground(out);
		setOpaque(false); // crucial for alpha
		panel.setOpaque(true);
		panel.setBorder(new PartialLineBorder(ColorService.resultsPopup, 4,
				true));
		panel.setUI(new GradientPanelUI(Color.white, ColorService.resultsPopup));
		setForeground(ColorService.alertBorder);
	}

	/**
	 * Hook for subclasses; it is called after the tear-sheet button and separator are added.
	 */
	protected void addButtons(MigPanel buttons) {

	}

	/**
	 * adds the held position (if any) and the realtime price to the overview
	 */
	protected void addPositionInfo(EyePanel overview) {

		PlainTickerBrowser realtimeLabel = new PlainTickerBrowser();

		// Reset so a runnable from the previous ticker is not handed to the new realtime label.
		afterRealtimeUpdate = null;

		EyePosition pos = ClientPositionService.get().getPosition(tickerId);

		if (pos != null) {
			final JLabel value = new JLabel(createPosText(pos));
			overview.add(value, new CC().dockNorth());

			// With a live brokerage the position price is refreshed by callback, and the text
			// changes only while the label is still visible. Otherwise the refresh waits for the
			// realtime label's price adjustment.
			if (BrokerageService.isLive()) {
				BrokerageService.get().updatePrice(pos, new Runnable() {
					public void run() {
						if (value.isVisible()) {
							value.setText(createPosText(pos));
						}
					}
				});
			} else {
				afterRealtimeUpdate = new Runnable() {
					public void run() {
						value.setText(createPosText(pos));
					}
				};

			}
		}

		// Stays null when there is no position or the brokerage is live, so the realtime label
		// then has nothing to run.
		realtimeLabel.priceAdjusted = afterRealtimeUpdate;

		overview.add(realtimeLabel);
		realtimeLabel.setTicker(TickerService.get().getTickerById(tickerId));

	}

	/**
	 * Each tab is inserted at index 0, so the tab added last is shown first.
	 */
	protected void addTab(String title, JComponent content) {
		JScrollPane p = new JScrollPane(content);
		p.setOpaque(false);
		p.setBackground(ColorService.filterPopupBackground);
		pane.insertTab(title, null, p, null, 0);

	}

	protected void cancel() {
		getPage().tickers.setValue(null, false);
	}

	/**
	 * two tabs...
	 * 
	 */
	protected JComponent createContent() {
		EyePanel overview = new EyePanel(new VerticalLayout());
		createOverview(overview);

		// The field must be set before doCreateTabs, because addTab inserts into this field, not
		// into the parameter.
		pane = createTabPane();
		EyePanel wrapper = new MigPanel();

		overview.add(wrapper);

		wrapper.add(
				pane,
				new CC().growX().gap("10px", "10px", "10px", "5px")
						.height("::400px"));

		doCreateTabs(pane);

		// Registered after doCreateTabs has selected a tab, so those programmatic selections are
		// not written back to popupTabIndex.
		pane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				FilterPage page = (FilterPage) Env.getPage();
				// remember tab selection
				page.popupTabIndex = pane.getSelectedIndex();
			}
		});
		return overview;

	}

	protected void createOverview(EyePanel overview) {
		FilterPage page = (FilterPage) Env.getPage();
		SecView sec = (SecView) SwingRenderingService.get().ensureWidget(
				page.currentSec);
		overview.add(sec);

		addPositionInfo(overview);
	}

	/**
	 * Builds an HTML table from the page's tickers map through the view's createInfoTable, with a
	 * header sized to a scaled width of 500.
	 */
	@SuppressWarnings("rawtypes")
	protected JComponent createPopupTable() {

		TickerMapView pickMap = (TickerMapView) view;

		HashMap values = (HashMap) getPage().tickers.getValue();

		StringBuilder buff = new StringBuilder(Sizes.getHTMLHeader(Sizes
				.scale(500)));

		pickMap.createInfoTable(values, buff);

		JLabel l = new JLabel(buff.toString());

		l.setHorizontalTextPosition(SwingConstants.CENTER);
		l.setHorizontalAlignment(SwingConstants.CENTER);

		moreInfo = new EyePanel(new VerticalLayout());
		moreInfo.add(l);

		return moreInfo;
	}

	
	
	/**
	 * Builds one HTML line of approximate value, held type, average cost, share count and net gain
	 * as a percent.
	 */
	protected final String createPosText(EyePosition pos) {
		return "<HTML>" +
				Styles.Fonts.s3 ("Approx. "
				+ NumberUtil.formatCash(pos.getValue()) + " "
				+ pos.getPositionType().emitHeld() + ".  Avg. cost " + 
							NumberUtil.formatCash (pos.avgCost) +
							" for " + pos.getShares() + " shares. "
										+ ".  Est Net Gain:" + 
										NumberUtil.formatAsPercent(pos.getNetGain()));
	}

	/**
	 * Accepts a StringBuilder or a String, since only toString is used.
	 */
	protected JLabel createTab(Object accum) {
		JLabel label = new JLabel(accum.toString());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setHorizontalTextPosition(SwingConstants.CENTER);
		return label;
	}

	protected void createViewGraphButton(MigPanel buttons) {
		EyeButton create = new EyeButton("View graph") {
			public void actionPerformed(ActionEvent e) {
				// The popup is hidden before navigation to the graph is requested.
				TickerMapPopup.this.setVisible(false);
				new LazyAction() {
					public void run() {
						view.gotoPick();
					}
				};
			}
		};
		create.setIcon(ImageUtil.getScaledIcon(EyeType.stockPick.name(), 20, 20));
		create.asRaised();
		create.setFont(Styles.Fonts.input);
		buttons.add(create);
	}

	protected void doCreateTabs(JTabbedPane pane) {
		NavService.get().ready();

		EyeRef ref = getPage().tearSheet.getValue();
		StringBuilder accum = new StringBuilder(Sizes.getScaledHTMLHeader());

		// Empty dashed suffix passed through to TearSheetService.
		emitTearSheet(accum, ref, "");

		final JLabel final_label = createTab(accum);
		JComponent table = createPopupTable();
		// After both insertions the tear sheet is tab 0 and the summary is tab 1.
		addTab("summary", table);

		// The text "missing " in the emitted tear sheet marks incomplete data; an error header is
		// then prepended and the summary tab is selected.
		if (accum.indexOf("missing ") == -1) {
			addTab("tear sheet", final_label);
			int selected = getPage().popupTabIndex;
			// Clamps a remembered index past the end, e.g. a stored 5 with two tabs becomes 1.
			if (selected >= pane.getTabCount()) {
				selected = pane.getTabCount() - 1;
			}

			pane.setSelectedIndex(selected);
		} else {
			JLabel tearSheet = createTab("<HTML><h2>"
					+ "The data for this tear sheet did not not load correctly.<br>"
					+ " Look below to see what is missing...<h2/>" + accum);

			addTab("tear sheet", tearSheet);

			pane.setSelectedIndex(1);

		}
		// not exactly right...need to set last tab on each one...
		if (ref.recordDescription == null) {
			pane.setSelectedIndex(1);
		}

	}

	/**
	 * Emits the tear sheet for ref into accum from the page's current tickers map.
	 */
	protected final void emitTearSheet(StringBuilder accum, EyeRef ref,
			String dashedSuffix) {
		@SuppressWarnings("unchecked")
		EyeMap map = (EyeMap) getPage().tickers.getValue();
		TearSheetService.emitTearSheet(map, accum, ref, dashedSuffix);
	}

	/**
	 * The label is built as, for example, "Buy more of XYZ" when already held, or "Buy XYZ with"
	 * plus the brokerage short name otherwise; isShort switches "Buy" to "Short".
	 */
	protected void enterBrokerage(MigPanel buttons, boolean alreadyHeld) {
		final BrokerageService brokerage = BrokerageService.get();

		String label = getBuyLabel();

		if (alreadyHeld) {
			label = label + "more of " + ticker.getSymbol();
		} else {
			label = label + ticker.getSymbol() + " with "
					+ brokerage.getShortName();
		}

		EyeButton button = new EyeButton(label) {
			public void actionPerformed(ActionEvent e) {
				new BrokerageEnter(TickerMapPopup.this, ticker, isShort(), null).display();
			}
		};


		// The market-closed check comes first and sets a tooltip. Otherwise an unready brokerage
		// leaves the button disabled while a connect is requested.
		if (!BrokerageService.get().canBuyOrSell() ) {
			button.setEnabled(false);
			button.setToolTipText("Cannot buy or sell when the market is closed");
		} else 
		if (!brokerage.isReady()) {
			button.setEnabled(false);
			brokerage.connect();
		}

		buttons.setOpaque(true);

		button.asRaised();
		button.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(),
				  20, 20));

		buttons.add(button, new CC());
	}

	/**
	 * Adds an exit button only when a position is known, placing it at column col of row 0.
	 */
	protected void exitBrokerage(MigPanel buttons, int col) {
		final BrokerageService brokerage = BrokerageService.get();
		final EyePosition position = getPosition();

		if (position != null) {
			EyeButton button = new EyeButton(position.getPositionType()
					.emitExitButton()
					+ position.getTicker().toHandle()) {
				public void actionPerformed(ActionEvent e) {
					new BrokerageExit(TickerMapPopup.this,position){
						
					}.display();;
				}
			};

			if (!brokerage.isReady()) {
				button.setEnabled(false);
				brokerage.connect();
			}

			buttons.setOpaque(true);

			button.asRaised();
			button.setIcon(ImageUtil.getScaledIcon(brokerage.getIcon(),
					   20, 20));


			buttons.add(button, new CC().cell(col, 0).grow());
		
		// Runs after the readiness check, so a closed market always adds the tooltip even if the
		// button was already disabled.
		if (!BrokerageService.get().canBuyOrSell() ) {
			button.setEnabled(false);
			button.setToolTipText("Cannot sell when the market is closed");
		}
}

	}

	protected final String getBuyLabel() {
		if (isShort()) {
			return "Short ";
		} else {
			return "Buy ";
		}

	}

	protected FilterPage getPage() {
		return (FilterPage) Env.getPage();
	}

	/**
	 * Default is long; subclasses override this to switch labels and the entry dialog to short.
	 */
	protected boolean isShort() {
		return false;
	}

	/**
	 * True only with a live brokerage and no position; because getPosition returns null before
	 * positions update, it is also true then.
	 */
	protected boolean offerBrokerageEnter() {
		BrokerageService brokerage = BrokerageService.get();

		if (brokerage != null && BrokerageService.isLive()) {
			return getPosition() == null;
		} else {
			return false;
		}
	}

	/**
	 * Colours the Jide tabs: a null background for unselected tabs, black text and a gradient
	 * ratio of 1.
	 */
	private static final class PopupColorProvider implements
			JideTabbedPane.ColorProvider {
		private final JideTabbedPane pane;

		private PopupColorProvider(JideTabbedPane pane) {
			this.pane = pane;
		}

		public Color getBackgroundAt(int index) {
			if (index == pane.getSelectedIndex()) {
				return ColorService.filterPopupBackground;
			} else {
				return null;
			}
		}

		public Color getForegroundAt(int index) {
			return Color.black;
		}

		public float getGradientRatio(int index) {
			return 1;
		}
	}

}
