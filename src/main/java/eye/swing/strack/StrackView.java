package eye.swing.strack;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.StrackPage;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.common.graph.TimeChartView;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.stock.DataEditorView;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.ResultsMenu;


import javax.swing.JOptionPane;

/**
 * An editor of buy and sell rules (a trading model or a stock pick): the buy and sell formula docks, and the
 * chart of how the rules did.
 */
public class StrackView<P extends StrackPage> extends DataEditorView<P> {
	public EyeDock buyDock;
	public EyeDock sellDock;
	public EyeDock chartDock;
	protected EyeMenu fileMenu;
	protected ResultsMenu resultMenu;
	protected EyeButton saveButton;

	@Override
	public void addToolBar(EyeToolBar toolBar) {
		saveButton = createSaveButton();
		if (saveButton != null) {
			toolBar.split();
			toolBar.add(saveButton);
		}
	}

	@Override
	protected void addMenuBarItems(EqMenuBar menuBar) {
		fileMenu = new EyeFileMenu(this, vodel.getRecordType());
		menuBar.add(fileMenu);
		resultMenu = new ResultsMenu(this, vodel.getRecordType());
		menuBar.add(resultMenu);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		buyDock = null;
		sellDock = null;
		chartDock = null;
		fileMenu = null;
		resultMenu = null;
		saveButton = null;
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "overview.png");
		buyDock = S.docker.north("Buy", "buy.png");
		sellDock = S.docker.north("Sell", "sell.png");
	}

	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		renderChild(vodel.strategy);
		// the note on the security the page starts with
		vodel.secNote.load();
	}

	/** deletes the page's record, after asking */
	protected void deletePage() {
		if (vodel.isNewRecord()) {
			ServiceEnv.report("This " + vodel.getRecordType().label() + " has not been saved, so there is nothing to delete");
			return;
		}
		int answer = JOptionPane.showConfirmDialog(S.frame, "<HTML>Delete <b>" + vodel.getTitle()
				+ "</b>? This cannot be undone.", "Delete", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			new PageWorker() {
				@Override
				protected void doInBackground() {
					HasAccountDataService.get().delete();
				}
			};
		}
	}

	/** shows the chart of the rules' results in its dock */
	protected void initChart() {
		TimeChartView chart = (TimeChartView) renderChild(vodel.viewGraph);
		if (chartDock == null) {
			chartDock = S.docker.north("Results", "chart.png");
		}
		chart.setDock(chartDock);
		chartDock.setContentPane(chart);
		chartDock.setScreenshot(() -> chart.configureForScreenshot());
	}
}
