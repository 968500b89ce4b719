/*
 * Builds an editor view's Edit menu, whose items call the view, open SearchDialog or show the
 * Tools dock. Undo is kept in a field so menuSelected can set its state each time the menu opens.
 */
package eye.swing.stock;

import eye.swing.S;
import eye.swing.menu.EyeMenuItem;

import java.awt.event.ActionEvent;

import javax.swing.event.MenuEvent;

/**
 * The Edit menu of a formula editor: undo, search the formulas, save a part as a formula, open the tools.
 */
public class EditorMenu extends HasAccountMenu {

	protected final EditorView<?> view;
	private final EyeMenuItem undo;

	public EditorMenu(EditorView<?> view) {
		super("Edit");
		this.view = view;
		setMnemonic('e');
		undo = new EyeMenuItem("Undo", "control Z", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				EditorMenu.this.view.undo();
			}
		};
		new EyeMenuItem("Search", "control F", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				new SearchDialog().display();
			}
		};
		new EyeMenuItem("Save as Formula", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				EditorMenu.this.view.saveAsFormula();
			}
		};
		new EyeMenuItem("Tools", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				S.docker.showFrame("Tools");
			}
		};
	}

	@Override
	public void menuSelected(MenuEvent e) {
		// Checked on every opening, since edits change the buffer in between; a view without a
		// vodel or strategy leaves Undo disabled.
		undo.setEnabled(view.vodel != null && view.vodel.strategy != null
				&& view.vodel.strategy.undoBuffer.canUndo());
	}

}
