package eye.swing.stock;

import eye.client.yaml.HasAccountDataService;
import eye.service.ServiceEnv;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.menu.EyeMenu;
import eye.swing.menu.EyeMenuItem;
import eye.transfer.EyeType;
import eye.vodel.backtest.ClientBacktestService;

import java.awt.event.ActionEvent;

/**
 * The Results menu of an editor with results: update them, screenshot the shown dock, and what subclasses
 * add in customize.
 */
public class ResultsMenu extends EyeMenu {

	protected final DataEditorView<?> view;
	protected final EyeType type;

	public ResultsMenu(DataEditorView<?> view, EyeType type) {
		super("Results");
		this.view = view;
		this.type = type;
		setMnemonic('r');
		new EyeMenuItem("Update Results", "F9", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				ResultsMenu.this.view.updatePage(true);
			}
		};
		customize();
		if (type == EyeType.pickFilter) {
			// the backtest runs on the server while the user works on; Background Backtests lists it
			new EyeMenuItem("Backtest in the Background", this) {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (!S.setEditor(null)) {
						return;
					}
					ClientBacktestService.get().addTask(HasAccountDataService.get().createBacktestUpdateRecord());
					ServiceEnv.report("<HTML>The backtest runs in the background. You will be asked to load it when it"
							+ " is ready, or launch it from <b>Background Backtests</b> on the home page.");
				}
			};
		}
		addSeparator();
		new EyeMenuItem("Screenshot of this tab", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				EyeDock dock = S.docker.getActiveFrame();
				if (dock != null) {
					dock.callScreenshot(true);
				}
			}
		};
	}

	/** extension point: items of the page type */
	protected void customize() {
	}

}
