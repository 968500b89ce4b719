/*
 * Stock-pick page view built on StrackView: it installs the file, results, editor and publish
 * menus, supplies a delete button, and supplies no save button. Rendering happens in two phases:
 * before data it opens a north dock titled "Trading Rules", and with data it initialises the chart
 * and hides the alert panel. Saving goes from `savePage`, which asks for a name and stores it on
 * the summary and the page, to `saveBody`. `saveBody` resolves pending choices with the first
 * option, then validates and writes the page as a trading model in a background PageWorker.
 */
package eye.swing.strack;

import com.jidesoft.swing.JideButton;

import eye.client.yaml.StockPickDataService;
import eye.page.stock.NavService;
import eye.page.stock.PublishMenu;
import eye.page.stock.StockPickPage;
import eye.page.stock.StrackPage;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.common.AbstractNameDialog;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.stock.ResultsMenu;
import eye.swing.stock.StockPickEditorMenu;
import eye.transfer.EyeType;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.swing.ImageUtil;
import eye.vodel.common.graph.TimeChartVodel;
import eye.vodel.page.Env;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class StockPickView extends StrackView<StockPickPage> {
	
	private JideButton deleteButton;
	public EyeDock tradingDock;
	@Override
	public void addMenuBarItems (EqMenuBar menuBar) {
		fileMenu = new StockPickFileMenu(this);
		menuBar.add(fileMenu);
		resultMenu = new ResultsMenu(this, EyeType.stockPick); 
		menuBar.add(resultMenu); 
		
		EyeMenu insert = new StockPickEditorMenu(this);
		menuBar.add(insert);
		menuBar.add(new PublishMenu());

	}
	
	

	
	/**
	 * Throws a UserException unless the chart's source table has a "columnDecisions" entry. The
	 * description is read at `index + 1` before the choice is applied, so index 0 reports column
	 * description 1.
	 */
	public String applyChoices(int index) {
		 TimeChartVodel chart = vodel.viewGraph;
		 if (chart.getSource() ==null ||  chart.getSource().getTable() ==null || chart.getSource().getTable().get("columnDecisions") == null) {
			 throw new UserException("You have not recieived the data needed to resolve the choices in your trading model", true);
		 }
		
		 String desc = chart.getSource().getTable().getColumnDescription(index+1);
		 chart.applyChoices(index);
		 
		 return desc;
	}
	


	
	public String getTicker () {
		// Casts the current environment page, so calling this while a non-StrackPage is current
		// throws ClassCastException.
		StrackPage page = (StrackPage)Env.getPage();
		return page.summary.sec.tickerName.getValue();

	}
	
	@Override
	@Deprecated
	public void  savePage () {
		AbstractNameDialog dialog = new AbstractNameDialog("Save as new Trading Model?", "Per Ticker: " + getTicker()) {
			@Override
			protected boolean run() {
				// An empty name returns false without touching the label, page or save state.
				String label = name.getText();
				if (StringUtil.isEmpty(label)) {
					return false;
				}
				
				vodel.summary.labelBox.setValue(label, false);

				Env.getPage().setLabel(label);
				// Flags NavService to refresh after the label changes and before the body is
				// saved.
				NavService.get().needsUpdate = true;
				saveBody();
				return true;
			}
			
		};
		
		dialog.display();
		
	}
	
	protected JideButton createDeleteButton () {
		deleteButton = new JideButton(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				deletePage();
			}
		});

		ImageIcon deleteIcon = ImageUtil.getScaledIcon("delete-icon.png",20, 20);
		deleteButton.setToolTipText("Delete Stock Pick");
		
		deleteButton.setIcon(deleteIcon);
		return deleteButton;

	}
	
	
	@Override
	protected EyeButton createSaveButton() {
		 return null;
	}
	
	@Override
	protected void doRenderBeforeData () {
		super.doRenderBeforeData();
		// Kept in `tradingDock` so later code can reach the trading-rules frame.
		tradingDock = S.docker.north("Trading Rules", "tradingModel");
	}
	
	@Override
	protected void doRenderWithData () {
		super.doRenderWithData();
		initChart();
		S.docker.alertPanel.hideAlert();
	}

	
	

	/**
	 * Applies any pending choices, then saves the page as a trading model in the background.
	 */
	@Deprecated
	protected void saveBody() {
		
		// With pending choices, the first option is applied and its description is shown to the
		// user before the save goes on.
		if (vodel.hasChoice) {
			String desc = applyChoices(0);
			desc= "<HTML> <h4> We will use the choices below to save your stock pick. <hr/> </h4>" + desc + "</HTML>";
			Env.getRenderingService().report(desc);
		}
		
		
		// Validation and saving continue only when `S.setEditor(null)` returns true; otherwise
		// nothing is saved.
		if (S.setEditor(null)) {
			vodel.validate();
			
			showNameDialog(()-> {
			// `saveButton` can be null, since this class creates no save button, so the check
			// keeps the disable step from failing.
			if (saveButton != null)
				saveButton.setEnabled(false);
			
			
			new PageWorker() {
				@Override
				protected void doInBackground() {
					// Assumes the current data service is a StockPickDataService; the write to the
					// trading model runs off the event thread.
					StockPickDataService service = (StockPickDataService) Env.getDataService();
						service.saveToTradingModel();				
				}
			};
		});
		}
		
	}
	
}
