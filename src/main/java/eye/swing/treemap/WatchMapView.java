/*
 * Renders a watchlist as a treemap of tickers, adding signal action, score date, position value
 * and position type fields on top of TickerMapView. setupFields clears those four fields, and
 * setUpField fills them by column name while the tree is built; info tables, tooltips and row
 * colors then read them for each node or row. refreshColor builds a palette spanning the vodel's
 * bad and great return values and installs a single WatchColorMap on the id field, reusing it
 * while it is not dead. ensureSharedContents fills the shared toolbar with week-stepping backtest
 * controls when the page is in the past, otherwise with the filter combo box.
 */
package eye.swing.treemap;

import com.jidesoft.interval.ClosedInterval;
import com.jidesoft.palette.FixedPalette;
import com.jidesoft.palette.InterpolatedPalette;
import com.jidesoft.treemap.AbstractTreeMapNode;
import com.jidesoft.treemap.TreeMapField;
import com.jidesoft.treemap.TreeMapFieldSettings;
import com.jidesoft.treemap.TreeMapSettings;

import eye.page.stock.FilterPage;
import eye.page.stock.HasWatchMapPage;
import eye.page.stock.NavService;
import eye.page.stock.WatchMapVodel;
import eye.page.stock.WatchPickPage;
import eye.service.stock.EyePosition;
import eye.service.stock.PosType;
import eye.service.stock.PositionService;
import eye.service.stock.Signal;
import eye.service.stock.SignalReason;
import eye.service.stock.TickerService;
import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.PageView;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.common.ComboBoxView;
import eye.swing.pick.WatchMapPopup;
import eye.swing.pick.WatchlistView;
import eye.swing.strack.StockPickSummaryView;
import eye.transfer.EyeTableModel;
import eye.util.DateUtil;
import eye.util.Interupt;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.logging.Log;
import eye.vodel.common.DateVodel;
import eye.vodel.page.Env;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.JLabel;

public class WatchMapView extends TickerMapView<WatchMapVodel> {
	/** the date (as a Date) - not score is derived from */
	public
    TreeMapField scoreFrom;

	/**
	 * Holds the "action" column field, whose string value is parsed into a Signal; it stays null
	 * until setUpField sees that column, which is why emitTooltipTitle checks it.
	 */
	protected
    TreeMapField action;

	protected
    TreeMapField positionValue;

	/**
	 * Null when the table has no "position-type" column, in which case isShorted returns false.
	 */
	protected
    TreeMapField positionType;

	/**
	 * Created once on the first non-backtest call to ensureSharedContents and reused afterwards,
	 * so the filter change handler is registered only once.
	 */
	private ComboBoxView postShowOption;

	// TODO: not just for position, for anything!
	protected
    WatchColorMap pendingMap;
	
	@Override
	public void createInfoTable(AbstractTreeMapNode myNode, boolean cat,
			StringBuilder buff) {
		final boolean rowColorToggle = true;
		buff.append(" ");
		// Category nodes get the aggregate score plus a plot table; leaf nodes fall through to the
		// Object overload below.
		if (cat) {
			buff.append("Average return is " + getColoredScore(getAggregateValue(myNode, score)));
			emitPlotTable(myNode, cat, buff, rowColorToggle);
		} else
			createInfoTable(myNode, buff);
	}

	@Override
	public void createInfoTable(Object myNode, StringBuilder buff) {
        // The parsed signal decides whether the header says "Change since" or "Return since".
        Signal signal = Signal.parse((String) getValue(myNode, action));
        createInfoHeader((String) getValue(myNode, tickerIdCol), (Double) getValue(myNode, score), getDate(myNode, scoreFrom), signal, buff);
		emitPlotTable(myNode, buff);
        emitStops(myNode, buff);
		buff.append("<p>&nbsp;</p>");
		buff.append((String) getValue(myNode, description));
	}

	@Override
	public void ensureContents() {
		super.ensureContents();
		// A previously rendered slave pick page has its widget's vodel cleared and its reference
		// dropped, so the next gotoPick prepares a fresh page.
		HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
		if (page.slavePick != null && page.slavePick.isRendered()) {
			PageView view = (PageView) page.slavePick.getWidget();
			if (view != null) {
				view.vodel.clearWidget(); // really? I think vodel should die along with this widget
			}
			page.slavePick = null;
		}
	}

	public Color getTableRowColor(Integer id) {
		// An unknown id gives a null row and therefore no row color.
		Object[] row = vodel.getSource().getTable().getRowById(id);
        if (row == null) {
            return null;
        }
        // Only rows whose signal is held are colored by their score; every other row returns null.
        Signal s = Signal.parse((String) row[action.getIndex()]);
        if (s.isHeld()) {
            Double score = (Double) row[scoreCol];
            return getColor(score);
        }
		return null;
	}

	public String getWatchlistLabel(Object key) {
		return Env.getPage().getLabel();
	}

	@Override
	public void gotoPick() {
		final FilterPage current = (FilterPage) Env.getPage();
		final int selected = getVodel().getSelectedIndex();
        assert selected > -1 : "Should have a selected index when " + getVodel().getValue();
        // The existing pick page is reused only if it is rendered, not killed and did not fail on
        // load; otherwise a new one is prepared and stored as slavePick.
        if (current.slavePick != null
				&& current.slavePick.isRendered()
				&& !current.slavePick.killed
				&& !current.slavePick.errorOnLoad) { // TODO: persist error state for page
			// reuse the already rendered pick page
			final WatchPickPage page = (WatchPickPage) current.slavePick;
            // The tear sheet value is copied only when the current page has one.
            if (!current.tearSheet.isEmpty() && page.isRendered()) {
                page.tearSheet.setValue(current.tearSheet.getValue(), false);
            }

            NavService.get().goForward(page);

            // The LazyAction defers selecting the row until after navigation; it passes this
            // view's selected index to the summary view.
            new LazyAction() {
                @Override
                public void run() {
                    StockPickSummaryView overview = (StockPickSummaryView) page.summary.getWidget();
                    overview.navRow(selected, 0); // TODO: is not correct unless in
                    // same order!
                }
            };

        } else {
			HasWatchMapPage me = (HasWatchMapPage) Env.getPage();
			WatchPickPage page = (WatchPickPage) me.prepareForStockPick();
			current.slavePick = page;
			
			NavService.get().goForward(page);
		}
	}
	
	public boolean isInPast() {
		HasWatchMapPage current = (HasWatchMapPage) Env.getPage();
		return current.isInPast();
	}

	public boolean isShorted(AbstractTreeMapNode myNode) {
		return positionType != null
				&& PosType.isShort(positionType.getValue(myNode));
	}
	
	/** remove the selected row from the vodel by its row id */
	public void removeSelected() {
        Object rowId = vodel.getValue().get(TickerService.ROW_ID);
		vodel.removeById(rowId, true);
	}
	
	@Override
	protected void clearTree() {
		// this can be called from super before we are ready
		if (pendingMap != null) {
			pendingMap.clear();
		}
		super.clearTree();
	}
	
	protected void createInfoHeader(String tickerId, double myScore,
			Date myScoreDate, Signal signal, StringBuilder buff) {
		// TODO: fix decimal
		if (isScoreCustom()) {
			buff.append("<h3>Custom return score is " + ObjectUtil.format(myScore) + "</h3>");
		}
		EyePosition pos = PositionService.get().getPosition(tickerId);
		// netGain stays null when there is no position for the ticker, which suppresses the gain
		// line below.
		String netGain = pos == null ? null : getColoredScore(pos.getNetGain());
		String change;
		if (!signal.isHeld()) {
			change = "Change since ";
		} else
			change = "Return since ";
		change += DateUtil.displayFormat.format(myScoreDate) + " is "
				+ getColoredScore(myScore) + "</div>";
		buff.append(Styles.Fonts.s2(change));

		// Position lines appear only for a held position; a long position is labeled "Net Gain"
		// and a short one "Shorted Gain".
		if (pos != null) {
			buff.append("<br>Est. Value of " + pos.getShares() + " shares is " + NumberUtil.formatCash(pos.getValue()));
			getColoredScore(pos.getNetGain());
			if (netGain != null) {
				if (pos.isLong()) {
					buff.append("<br>Est. Net Gain: " + netGain);
				} else {
					buff.append("<br>Est. Shorted Gain: " + netGain);
				
				}
			}
		}
	}

	@Override
	protected ResultPopup createPopup() {
		return new WatchMapPopup(this); 
	}

	@Override
	protected void createTreeMap(EyeTableModel tableModel) {
		super.createTreeMap(tableModel);
		// The label renderer and tooltip are set after super has built the tree map.
		treeMap.getView().setLabelRenderer(WatchLabelRenderer.get());
		createTooltip();
	}

	@Override
	protected TickerTreeMapModel createTreeMapModel() {
		// This model creates WatchLeaf nodes, which emitTooltipTitle depends on through its cast.
		return new WatchTreeMapModel(this);
	}

	@Override
	protected String emitTooltipTitle(AbstractTreeMapNode myNode) {
		String mod = "";
        String instructions = "";
        // Every node passed here must be a WatchLeaf, or the cast fails.
        WatchLeaf leaf = (WatchLeaf) myNode;
		boolean shorted = leaf.isShorted;
		if (action != null) {
			String statusValue = (String) action.getValue(myNode);
            if (statusValue != null) {
                if (!isVisible())
                    return "Whoops, not visible";
                HasWatchMapPage page = (HasWatchMapPage) Env.getPage();
                // Buy and sell markup is shown only while the page is trading; a sell on a shorted
                // position reads "Cover" and adds the formatted reasons from the "reason" field.
                if (page.isTrading()) {

                    Signal signal = Signal.parse(statusValue);
                    if (signal == Signal.buy) {
                        mod = " <b><font color=green>" + signal.getTitle()
                                + "</font> </b>";
                    } else if (signal == Signal.sell) {
                        if (shorted)
                            mod = " <b><font color=red>Cover </font> </b>";
                        else
                            mod = " <b><font color=red>Sell </font> </b>";
                        String[] reasons = (String[]) getField("reason").getValue(myNode);
                        instructions = "<pre>" + SignalReason.toPrettyString(reasons) + "</pre>";
                    }
                }
            }
        }
        // The shorted marker goes after any signal markup and before the leaf title.
        if (shorted)
			mod += "<font color=#666666 > shorted </font>";
		return Styles.Fonts.s6(mod + leaf.tooltipTitle) + instructions;
	}

	@Override
	protected void ensureSharedContents() {
		super.ensureSharedContents();
		// Clearing first keeps repeated calls from stacking duplicate controls.
		sharedContent.removeAll();
        
		DateVodel asOfDate = (DateVodel) Env.require("as-of-date");
		Date d = asOfDate.getValue();
		if (isInPast()) {
            configureForBacktest(d);
		} else {
            if (postShowOption == null) {
                postShowOption = (ComboBoxView) SwingRenderingService.get().ensureWidget(vodel.filter);
                // A filter change refreshes the combo box instructions and then reloads the data.
                vodel.filter.addValueChangeHandler(e -> {
                    postShowOption.updateInstructions();
                    vodel.updateData();
                });
            }
            sharedContent.add(postShowOption);
		}
	}

	@Override
	protected void refreshColor() {
		super.refreshColor();

        double colorMin = vodel.badReturn.getValue();
        double colorMax = vodel.greatReturn.getValue();
        // The interval gets the start and the span: a bad return of -0.1 and a great return of 0.2
        // give start -0.1 and span 0.3.
        ClosedInterval interval = new ClosedInterval(colorMin, colorMax - colorMin);

		treeMap.setColor(id.getIndex());
		TreeMapFieldSettings idField = treeMap.getModel().getSettings()
				.getFieldSettings(id);

		// TODO: compare with ThreeStageInterpolatedPalette
        String[] colorTexts = "91778A CEC8DE 00E5FF".split(" ");
        Color[] colors = new Color[colorTexts.length];
        int index = 0;
        for (String colorText : colorTexts) {
            colors[index++] = Color.decode("#" + colorText);
        }
		FixedPalette pallet = new FixedPalette(colors);
		InterpolatedPalette blurred = new InterpolatedPalette(pallet);

        // reuse the existing color map while it is still alive
        if (pendingMap != null && !pendingMap.dead) {
            pendingMap.setInterval(interval);
            pendingMap.setPalette(blurred);
            idField.setColorMap(pendingMap);
            config(() -> "finishing refreshing colors");
            assert !pendingMap.dead;
        } else {
            pendingMap = new WatchColorMap(this, interval, blurred);
            idField.setColorMap(pendingMap);
            config(() -> "finishing creating colors");
        }
        // The dead-vodel check runs after the map is installed and stops the refresh with an
        // Interupt.
        if (vodel.isDead()) {
            Log.severe("Why are we refreshing a dead vodel?");
            throw new Interupt("I'm dead, should not be refreshing anything");
        }
		assert (pendingMap == idField.getColorMap()) : 
            idField + " should have the same map as " + pendingMap + " instead it has " + idField.getColorMap();

	}

	@Override
	protected void setSizeToDefault() {
        assert PositionService.get().isReady();
		int col = -1;

		// Size defaults to the "weight" column only when positions exist, the source has that
		// column and the size-by button does not already list it; otherwise col stays -1.
		if (PositionService.get().hasPositions()
				 && getSource().containsColumn("weight")
				 && !sizeByButton.containsColumn("weight")) {
			col = getSource().findColumn("weight");
			sizeByButton.setDefaultLabel("weight","position size");
		}
		setSizeCol(col);
	}

	@Override
	protected void setUpField(TreeMapSettings settings, String column,
			TreeMapField field) {
		// Columns with other names leave all four fields untouched; super is called for every
		// column.
		switch (column) {
        case "action":
            action = field;
            break;
        case "score_from":
            scoreFrom = field;
            break;
        case "Estimated Value":
            positionValue = field;
            break;
        case "position-type":
            positionType = field;
            break;
		}
		super.setUpField(settings, column, field);
	}

    @Override
    protected void setupFields() {
        // Resetting before super rebuilds keeps fields from a previous table from lingering when a
        // column disappears.
        action = null;
        scoreFrom = null;
        positionValue = null;
        positionType = null;
        super.setupFields();
    }

	@Override
	protected void showNoResults() {
		doPending("<HTML><h2 color=white>" + vodel.getNoResultsText(),
				"lib/images/stockPick.png");
	}

    /**
     * Builds the backtest toolbar: jump to backtest, back a week, the as-of label, forward a week
     * and forward to today.
     */
    private void configureForBacktest(final Date asOf) {
        String asOfDate = " As of "
                + DateUtil.displayFormat.format(asOf);

        JLabel asOfLabel = new JLabel(asOfDate);
        asOfLabel.setFont(Styles.Fonts.h3);
        asOfLabel.setForeground(Color.decode("#666666"));

        EyeButton backOneWeek = new EyeButton("<") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Steps are computed from the as-of date captured when the toolbar was built.
                Date d = DateUtil.addWeeks(asOf, -1);
                WatchlistView view = ((WatchlistView) S.root);
                view.updateAsOf(d);
            }
        };
        backOneWeek.setToolTipText("Back one week");

        EyeButton forwardOneWeek = new EyeButton(">") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stepping forward happens only when the data service is ready; stepping back has
                // no such check.
                if (Env.getDataService().isReady()) {
                    Date d = DateUtil.addWeeks(asOf, 1);
                    WatchlistView view = ((WatchlistView) S.root);
                    view.updateAsOf(d);
                }
            }
        };
        forwardOneWeek.setToolTipText("Forward one week");

        EyeButton jumpToBacktest = new EyeButton("<<",
                "Jump to backtest") {
            @Override
            public void actionPerformed(ActionEvent e) {
                S.docker.showFrame("Backtest");
            }
        };

        EyeButton forward = new EyeButton(">>",
                "Forward to today") {
            @Override
            public void actionPerformed(ActionEvent e) {
                S.root.updatePage(true);
            }
        };

        // Clears again, since this method replaces whatever ensureSharedContents left.
        sharedContent.removeAll();
        sharedContent.add(jumpToBacktest);
        sharedContent.add(backOneWeek);
        sharedContent.add(asOfLabel);
        sharedContent.add(forwardOneWeek);
        sharedContent.add(forward);
    }

}
