/*
 * Toggles the connection to the brokerage that BrokerageService.get() returns. A click connects or
 * disconnects in a PageWorker, then configure redraws the label and icon from the service's new
 * state. configure also hides the button when there is no service and shows it otherwise.
 */
package eye.swing.stock;

import eye.service.integration.BrokerageService;
import eye.swing.EyeButton;
import eye.swing.PageWorker;
import eye.swing.Sizes;
import eye.util.swing.ImageUtil;

import java.awt.event.ActionEvent;

/**
 * Connects to (or disconnects from) the user's brokerage.
 */
public class BrokerageButton extends EyeButton {

	public BrokerageButton() {
		super("Connect to brokerage");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final BrokerageService service = BrokerageService.get();
		if (service == null) {
			return;
		}
		// Disabled while the worker runs, so a second click can't start another toggle; doCleanup
		// and configure enable it again.
		setEnabled(false);
		new PageWorker() {
			@Override
			protected void doInBackground() {
				if (service.isConnected()) {
					service.disconnect();
				} else {
					service.connect();
				}
			}

			@Override
			protected void done() {
				configure();
			}

			@Override
			public void doCleanup() {
				setEnabled(true);
			}
		};
	}

	/** shows the brokerage and whether it is connected */
	public void configure() {
		setEnabled(true);
		BrokerageService service = BrokerageService.get();
		if (service == null) {
			setVisible(false);
			return;
		}
		setVisible(true);
		if (service.getIcon() != null) {
			setIcon(ImageUtil.getScaledIcon(service.getIcon(), Sizes.scale(30), Sizes.scale(30)));
		}
		// The text is HTML, so the subtitle shows small on a second line.
		if (service.isConnected()) {
			setText("<HTML>Disconnect from " + service.getShortName() + "<br><small>" + service.getSubtitle());
		} else {
			setText("<HTML>Connect to " + service.getShortName() + "<br><small>" + service.getSubtitle());
		}
	}

}
