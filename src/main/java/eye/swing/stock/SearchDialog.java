/*
 * A non-modal dialog that searches terms for the typed text, with each Search press going on from
 * the last term found. run() clears the editor, searches from current, and either reports a miss,
 * offers to start again once matches run out, or focuses the term it found. The current field
 * carries the search position between presses.
 */
package eye.swing.stock;

import com.jidesoft.dialog.ButtonPanel;

import eye.swing.EyeDialog;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.term.widget.TermView;
import eye.swing.widget.MigPanel;
import eye.util.logging.Log;
import eye.vodel.term.TermSearcher;
import eye.vodel.term.TermVodel;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class SearchDialog extends EyeDialog {

	JTextField searchField;
	TermVodel current;

	@Override
	protected void addMoreButtons(ButtonPanel buttonPanel) {
		// The dialog is made non-modal, so the user can keep working while it is open.
		okButton.setText("Search");
		cancelButton.setText("Close");
		setModal(false);
		reportError.setForeground(Color.DARK_GRAY);
	}

	@Override
	protected JComponent createContent() {
		setTitle("Search");
		cur = new MigPanel(new LC().fill().insetsAll("10")
				.gridGapY("10").minWidth("300").minHeight("50"));
		searchField = addTextField();
		cur.add(searchField, new CC().growX().maxWidth("200"));
		return cur;
	}

	@Override
	protected boolean run() {
			boolean searchAgain=false;
			try {
				// A failure to clear the editor is only logged, so the search still runs.
				S.setEditor(null,true);
			} catch (Throwable e) {
				Log.severe(e);
			}
			TermSearcher searched = TermSearcher.search(
					searchField.getText(),
					current);
			TermVodel newVodel = searched.found;
			// Nothing was found on a search that started from the beginning.
			if (current ==null && newVodel ==null) {
				report("Can't find "+searchField.getText());
				return false;
			}
			if (current!=null && newVodel ==null) {
				searchAgain = SwingRenderingService.get().ask("Do you want to seach from the begining?"); // then we are done!
				if (searchAgain) {
					current=null;
					return run(); 
				} 
				return true;
			}
			if (newVodel !=null) {
				current = newVodel;
				report("Found "+newVodel.toHandle());
				// Focuses the found term's view, then gives focus back to the Search button in a
				// later LazyAction.
				new LazyAction() {
					
					@Override
					public void run() {
						TermView view = (TermView) current.getWidget();
						view.requestFocus(true);
						new LazyAction() {
							
							@Override
							public void run() {
								okButton.requestFocus();
							}
						};
					}
				};
				return false;
			}
			// The three checks above cover every combination of current and newVodel.
			throw new IllegalStateException("Unreachable");
	}
}
