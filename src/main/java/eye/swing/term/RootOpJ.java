/*
 * Lays out a root term's widget: a heading from the what field's label, the what field, an "after"
 * heading and the first child condition, then any superclass additions. createFrame picks the buy
 * or sell dock of the root StrackView by the term's name and installs the pane as that dock's
 * content.
 */
package eye.swing.term;

import eye.swing.EyeDock;
import eye.swing.FieldView;
import eye.swing.S;
import eye.swing.Styles;
import eye.swing.SwingRenderingService;
import eye.swing.ViewEditor;
import eye.swing.strack.StrackView;
import eye.swing.term.widget.TermView;
import eye.swing.widget.DecorativeLabel;
import eye.vodel.page.Env;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A root with a label, a "what" field and one child condition.
 */
public class RootOpJ extends AbstractRootOpJ {

	/**
	 * Adds the "what" label and field, the "after" label and the rendered condition.
	 */
	@Override
	public void addChildren(TermView widget) {
		RootTermVodel root = (RootTermVodel) widget.vodel;
		
		
		 SwingRenderingService renderingService = (SwingRenderingService) Env.getRenderingService();

		FieldView what= (FieldView) root.what.getWidget();
		// Reuses an existing widget for the what field; only a freshly rendered one is made
		// transparent.
		if (what == null) {
			what = (FieldView) renderingService.renderVodel(root.what);
			what.setOpaque(false);
			what.setBackground(null);
		}
		
		// The field's display must be a JLabel, or this cast throws ClassCastException.
		JLabel component = (JLabel) what.getDisplay();
		
		component.setFont (Styles.Fonts.fieldLabel);
		what.setBorder(Styles.whatBorder);

		DecorativeLabel buy = new DecorativeLabel(root.what.getLabel());
		widget.add(buy);
		buy.setFont(Styles.Fonts.h3);
		
		widget.add(what);
		
		DecorativeLabel label = new DecorativeLabel("after");
		label.setFont(Styles.Fonts.h3);
		widget.add(label);
		
		// Only child 0 is rendered as the condition.
		TermVodel condition = root.getChild(0);
		renderChild(condition, widget);
		widget.checkStructure();

		assert root.getWidget() == widget;
		
		
		// Runs after the components above are added, so its additions come after them.
		super.addChildren(widget);
	}
	
	/**
	 * Create an edit box for editing the what field.
	 */
	protected ViewEditor createEditor(RootTermVodel root) {
		return S.getStringEditor();
	}

	@Override
	protected EyeDock createFrame (final RootTermVodel child, JComponent pane) {
		// S.root must be a StrackView, or this cast fails.
		StrackView view = (StrackView) S.root;
		EyeDock current;
		// Only "buyAfter" and "sellAfter" map to a dock; any other name throws
		// IllegalStateException.
		if (child.getName().equals("buyAfter")) {
			current = view.buyDock;
		} else  if (child.getName().equals("sellAfter")) {
			current = view.sellDock;
		} else {
			throw new IllegalStateException("What is " + child);
		}
		
		current.setContentPane(pane);
		return current;
	
	}

}
