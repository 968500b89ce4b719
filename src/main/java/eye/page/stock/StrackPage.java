/*
 * An abstract base for pages that edit a buy and sell trading model for one security, starting
 * with the ticker "GE". The strategy holds two root terms, buyInto and sellOut. For a new record,
 * buy gets a boolean term named "buy_criteria" and sell defaults to NOT of that term. The results
 * chart is disabled while the page is dirty and enabled when it is clean. By default the chart
 * shows the three years ending today, or ending at the end date of a delisted ticker.
 */
package eye.page.stock;

import eye.prop.OpType;
import eye.service.stock.TickerService;
import eye.util.DateUtil;
import eye.vodel.FieldVodel;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.event.DirtyVodelEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.term.Ops;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.StrategyVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Calendar;
import java.util.Date;

public abstract class StrackPage extends DataEditorPage<StrackSummaryVodel> {

	private String ticker;

	/**
	 * When set, each non-null record id assigned to this page also points the owner's trading
	 * model at this page.
	 */
	public FilterPage owner;

	public boolean hasChoice;

	public RootTermVodel buyInto;

	public RootTermVodel sellOut;

	public TimeChartVodel viewGraph;

	/**
	 * initStartDate and initEndDate are either both null or both set, as the asserts in
	 * setDefaultDates require.
	 */
	public Date initStartDate;

	public Date initEndDate;

	public StrackPage(String name, String label) {
		super();
		setName(name);
		if (label == null) {
			label = getBlankLabel();
		}
		setLabel(label);
		setInitialDocks("Overview Tools");
		ticker = "GE";
	}

	/**
	 * Appends a value term holding x as a new child of parent.
	 */
	public static void addInt(TermVodel parent, int x) {
		ValueTermVodel m = new ValueTermVodel();
		m.setValue(x, false);
		parent.add(m);
	}

	public String getTicker() {
		return ticker;
	}

	public abstract String getTradingModelLabel();

	@Override
	public boolean isHomeFor(PageVodel vodel) {
		return vodel instanceof FormulaPage;
	}

	/**
	 * Expects buyInto to have exactly one child. If that child is local, it is renamed
	 * "buy_criteria" and made non-local. Any sell leaf whose value is the buyInto root itself is
	 * then repointed to that child.
	 */
	@Override
	public void onLoadRecord() {
		super.onLoadRecord();
		setDefaultDates();
		assert buyInto.getChildCount() == 1;
		TermVodel child = buyInto.getChild(0);
		if (child.isLocal()) {
			child.setName("buy_criteria");
			child.setLocal(false);
			for (ValueTermVodel v : sellOut.getLeaves()) {
				if (v.getValue().equals(buyInto)) {
					v.setValue(child, false);
				}
			}
		}
	}

	public void setGraphsEnabled(boolean enabled) {
		viewGraph.setEnabled(enabled);
	}

	@Override
	public void setRecordId(Long recordId) {
		super.setRecordId(recordId);
		if (recordId != null && owner != null) {
			owner.getTradingModel().setValue(new EyeRef(this), false);
		}
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	protected void createBuy() {
		FieldVodel<String> what = createSecurityMirror();
		what.setLabel("Buy");
		buyInto = new RootTermVodel("buyAfter", "Buy Model Editor", what,
				Ops.BUY_ROOT);
		buyInto.setToolTip("When to buy your security");
		strategy.add(buyInto);
	}

	/**
	 * The chart starts with a placeholder range of now to now. setDefaultDates replaces it right
	 * after, and that call needs viewGraph to be assigned first.
	 */
	protected void createGraphs() {
		viewGraph = TimeChartVodel.createGraph("view", "Results", new Date(),
				new Date());
		viewGraph.setType("StockChart");
		setDefaultDates();
		addDirtyVodelHandler(new DirtyVodelEvent.DirtyVodelHandler() {

			@Override
			public void onClean(DirtyVodelEvent e) {
				StrackPage.this.setGraphsEnabled(true);
			}

			@Override
			public void onDirty(DirtyVodelEvent e) {
				StrackPage.this.setGraphsEnabled(false);
			}
		});
		add(viewGraph);
	}

	/**
	 * Requires strategy to be added already, so createStrategy must run before this. secNote
	 * shares the summary's sec object.
	 */
	@Override
	protected void createScaffold() {
		assert this.getChildren().contains(strategy);
		createGraphs();
		setName("Model");
		secNote.sec = summary.sec;
	}

	protected void createSell() {
		FieldVodel<String> sell = createSecurityMirror();
		sell.setLabel("Sell");
		sellOut = new RootTermVodel("sellAfter", "Sell Model Editor", sell,
				Ops.SELL_ROOT);
		sellOut.setToolTip("When to sell your security");
		strategy.add(sellOut);
	}

	/**
	 * Asserts that strategy is still null, so this runs only once per page. Buy is built before
	 * sell.
	 */
	@Override
	protected void createStrategy() {
		Env.get().requireService(Ops.class);
		assert strategy == null;
		strategy = new StrategyVodel();
		add(strategy);
		summary.choices.watch(strategy);
		createBuy();
		createSell();
	}

	/**
	 * The sell default wraps a value term referring to buy_criteria in a NOT op, so the model
	 * sells whenever the buy criteria stop holding.
	 */
	@Override
	protected void onNewRecord() {
		assert Env.get("buy_criteria") == null;
		TermVodel child = new ValueTermVodel(OpType.boolOp);
		child.setName("buy_criteria");
		child.setLocal(false);
		buyInto.add(child);
		// default==buy_criteria unless changed
		TermVodel defaultNot = new TermVodel();
		ValueTermVodel value = new ValueTermVodel();
		value.setValue(buyInto.getChild(0), false);
		defaultNot.add(value);
		defaultNot.becomeOp(Ops.NOT);
		sellOut.add(defaultNot);
		assert strategy.getChildren().contains(buyInto);
		assert strategy.getChildren().contains(sellOut);

	}

	/**
	 * A ticker starting with "s-" is looked up by id, and any other ticker by symbol. With no
	 * stored dates, the end is today, or the delisting end date D if one exists. The start is the
	 * end minus three years, so an end of D gives a start of D minus three years. Stored dates are
	 * only made pure in place.
	 */
	protected void setDefaultDates() {

		Calendar d = DateUtil.getPureCal();
		if (ticker != null) {
			TickerService.Ticker myTicker = ticker.startsWith("s-") ? TickerService.get().getTickerById(ticker)
					: TickerService.get().getTickerBySymbol(ticker);
			if (myTicker.isDelisted() && myTicker.getEnd() != null) {
				d.setTime(myTicker.getEnd());
			}
		}

		if (initEndDate == null) {
			assert initStartDate == null;
			initEndDate = d.getTime();
			d.add(Calendar.YEAR, -3);
			initStartDate = d.getTime();
		} else {
			assert initEndDate != null;
			assert initStartDate != null;
			DateUtil.makePure(initEndDate);
			DateUtil.makePure(initStartDate);
		}

		viewGraph.range.setValue(initStartDate, initEndDate);
		viewGraph.range.updateDataRange(true);
	}

	/**
	 * A mirror of the summary's ticker name with its label hidden, shown as the display field for
	 * the buy and sell roots.
	 */
	private FieldVodel<String> createSecurityMirror() {
		FieldVodel<String> vodel = (FieldVodel) summary.sec.tickerName.mirror();
		vodel.labelPos = FieldVodel.LabelPos.None;
		return vodel;
	}

}
