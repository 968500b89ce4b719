package eye.page.stock;

import eye.client.yaml.StockPickDataService;
import eye.client.yaml.StrategyDatum;
import eye.service.ServiceEnv;
import eye.swing.term.AbstractRootOpJ;
import eye.transfer.EyeData;
import eye.transfer.EyeType;
import eye.vodel.Vodel;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.Map;

/**
 * A trading model applied to a single ticker, charted with its buy and sell
 * points.
 */
public class StockPickPage extends StrackPage {

	/** the trading model this pick applies */
	public RefVodel tradingModel;

	public StockPickPage() {
		super("StockPickPage", null);
		dataPath = "StockPick";
		// named once added, so it registers with this page rather than the current one
		tradingModel = new RefVodel(EyeType.tradingModel);
		tradingModel.setLabel("Trading Model");
		tradingModel.setDefaultContent("Choose a trading model");
	}

	/**
	 * sets the choice terms to the decisions of one choice column (term name
	 * to value)
	 */
	public void applyChoices(EyeData decisions) {
		for (Map.Entry entry : decisions.getEntries()) {
			Vodel term = Env.get((String) entry.getKey());
			if (term instanceof ValueTermVodel && entry.getValue() != null) {
				((ValueTermVodel) term).populateValue(entry.getValue().toString(), true);
			} else if (term instanceof TermVodel && entry.getValue() != null) {
				// a choice term becomes its chosen value, and its formula is drawn again (as undo does)
				RootTermVodel root = ((TermVodel) term).callSetValue(entry.getValue().toString()).getRootTerm();
				if (root.isRendered()) {
					root.clearWidget();
					AbstractRootOpJ.renderRoot(root);
				}
			}
		}
		hasChoice = false;
		setDirty(true);
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.stockPick;
	}

	@Override
	public String getTradingModelLabel() {
		EyeRef ref = tradingModel.getValue();
		if (ref == null || ref.recordLabel == null) {
			return "Trading Model";
		}
		return ref.recordLabel;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.ensureService(StockPickDataService.class);
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		tradingModel.setName("tradingModel");
		add(tradingModel);
	}

	@Override
	protected StrackSummaryVodel createSummary() {
		header.setLabel("Stock Pick");
		return new StrackSummaryVodel("summary", getTicker());
	}

	/**
	 * a new pick starts from its trading model: a saved one is loaded by the
	 * server, an unsaved one is carried in the reference
	 */
	@Override
	protected void loadData() {
		EyeRef model = tradingModel.getValue();
		if (isNewRecord() && model != null && model.getRecordId() != null) {
			((StockPickDataService) Env.getDataService()).loadFromTradingModel();
		} else {
			super.loadData();
			if (isNewRecord() && model != null && model.recordData != null) {
				try {
					StrategyDatum datum = new StrategyDatum();
					datum.allowNulls = true;
					datum.load(strategy, (EyeData) model.recordData.get("strategy"));
				} catch (Throwable e) {
					ServiceEnv.report(e);
				}
			}
		}
	}
}
