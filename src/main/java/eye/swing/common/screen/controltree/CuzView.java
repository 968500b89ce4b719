/*
 * Shows the vodel's show and hide trees stacked vertically, each in a lowered bevel frame, with a
 * transfer object built for each tree. Refresh events do not redraw at once: they restart a
 * single-shot half-second timer, so a burst of events ends in one refresh of both trees.
 */
package eye.swing.common.screen.controltree;

import eye.page.stock.CuzVodel;
import eye.swing.AbstractView;
import eye.swing.EyeDock;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

public class CuzView extends AbstractView<CuzVodel> implements
		VodelRefreshEvent.VodelRefreshHandler {
	public CuzTreeView show;
	public CuzTreeView hide;
	public CuzHideTransfer hideTransfer;
	public CuzShowTransfer showTransfer;
	/**
	 * Created only in display(), so display() must run before any onRefresh call.
	 */
	private Timer refreshTimer;

	@Override
	public void display() {

		setLayout(new MigLayout(MigPanel.layoutLC().fillX()));
		assert vodel != null;

		// Each transfer takes the rendered tree view, so the child is rendered before its transfer
		// is built.
		show = (CuzTreeView) renderChild(vodel.show);
		showTransfer = new CuzShowTransfer(show, this);
		hide = (CuzTreeView) renderChild(vodel.hide);
		hideTransfer = new CuzHideTransfer(hide, this);

		EyePanel showWrap = new EyePanel(show, new BorderLayout());
		showWrap.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		EyePanel hideWrap = new EyePanel(hide, new BorderLayout());
		hideWrap.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		add(showWrap, new CC().growX());
		add(hideWrap, new CC().growX().newline());

		// Because it does not repeat and onRefresh restarts it, events at 0, 200 and 400 ms give a
		// single refresh at 900 ms.
		refreshTimer = new Timer(500, (event) -> {
			show.refresh();
			hide.refresh();
		});
		refreshTimer.setRepeats(false);
	}

	@Override
	public EyeDock getDock() {
		return this.dock;
	}

	@Override
	public final void onRefresh(VodelRefreshEvent e) {
		refreshTimer.restart();
	}
}
