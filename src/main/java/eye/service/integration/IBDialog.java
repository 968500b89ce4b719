/*
 * Dialog that leads the user through connecting to IB, with two titled panels of numbered steps
 * whose buttons open setup pages in the browser. The bottom connect button calls callRun on the
 * dialog, and run disables it and puts IBService.get().connect() in a PageWorker's doInBackground.
 * Cancelling from the holding page reconfigures that page's brokerage button before the dialog
 * closes.
 */
package eye.service.integration;

import com.jidesoft.dialog.ButtonPanel;

import eye.client.service.stock.HelpService;
import eye.page.stock.HoldingPage;
import eye.swing.EyeButton;
import eye.swing.EyeDialog;
import eye.swing.PageWorker;
import eye.swing.RaisedButton;
import eye.swing.ScaledDim;
import eye.swing.Styles;
import eye.swing.pick.HoldingView;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.BrowserUtil;
import eye.util.swing.EyeTitledBorder;
import eye.util.swing.ImageUtil;
import eye.vodel.page.Env;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;

class IBDialog extends EyeDialog {

	/**
	 * Kept as a field so run can disable it after the click.
	 */
	RaisedButton connect;

	

	@Override
	public void callCancel() {
		if (Env.getPage() instanceof HoldingPage) {
			// The cast assumes a HoldingPage always has a HoldingView as its widget.
			HoldingView view = (HoldingView) Env.getPage().getWidget();
			view.welcome.brokerageButton.configure();
		}
		super.callCancel();
	}

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		EyeButton helpIcon = new EyeButton(ImageUtil.getScaledIcon("info", 20,
				20), "Help") {
			public void actionPerformed(ActionEvent e) {
				BrowserUtil.launch(HelpService.get().getHelpUrl("IB"));
			}
		};
		helpIcon.setText("Help");
		buttonPanel.addButton(helpIcon, "HELP");
	}

	@Override
	protected JComponent createContent() {
		setPreferredSize(new ScaledDim(900, 300));
		// The numbered connect button takes the role of OK, so the standard button is hidden.
		okButton.setVisible(false);
		setTitle("Connect to IB");
		MigPanel content = new MigPanel();
		cur = content;
		MigPanel gateway = new MigPanel();
		gateway.setBorder(new EyeTitledBorder("Via IB Gateway"));
		MigPanel tws = new MigPanel();
		tws.setBorder(new EyeTitledBorder("Via TWS"));
		EyeButton twsAccess = new EyeButton(
				"1. Configure TWS API access (if needed)") {
			public void actionPerformed(ActionEvent e) {
				BrowserUtil
						.launch("https://www.interactivebrokers.com/php/whiteLabel/guide.htm#globalConfig/configureApi.htm");
			}
		};
		twsAccess .setFont(Styles.Fonts.input);
		tws.add(twsAccess, new CC().wrap());
		JLabel run = new JLabel(" 2. Login to TWS");
		run.setFont(Styles.Fonts.h3);
		tws.add(run, new CC().wrap());

		EyeButton installGateway = new EyeButton("1. Install IB Gateway (if needed)") {
			public void actionPerformed(ActionEvent e) {
				BrowserUtil
						.launch("https://www.interactivebrokers.com/en/index.php?f=16457");
			}
		};
		installGateway.setFont(Styles.Fonts.input);
		gateway.add(installGateway, new CC().wrap());

		// The gateway panel is added to the content before its step 2 label; the label still shows
		// below step 1 because each child uses wrap.
		content.add(gateway, new CC().grow());
		content.add(tws, new CC().grow());

		JLabel logIB = new JLabel(
				"2. Ensure your IB Gateway is running and you are logged in.");
		logIB.setFont(Styles.Fonts.input);
		gateway.add(logIB, new CC().wrap());

		// Delegates to callRun on the enclosing dialog rather than connecting directly.
		connect = new RaisedButton("3. Connect to IB") {
			public void actionPerformed(ActionEvent e) {
				IBDialog.this.callRun();
			}
		};
		connect.setFont(Styles.Fonts.input);
		EyePanel south = new EyePanel(connect, new GridBagLayout());
		content.add(south, new CC().dockSouth());
		
		this.setInitFocusedComponent(connect);

		return content;
	}

	@Override
	protected boolean run() {
		// Disabled before the connect work is queued so repeated clicks do not request more
		// connections; it is not re-enabled in this class.
		connect.setEnabled(false);
		new PageWorker() {

			@Override
			protected void doInBackground() {
				IBService.get().connect();
			}
		};
		return true;
	}
	
}
