package eye.swing.term;

import eye.swing.SwingRenderer;
import eye.swing.term.widget.OpButton;
import eye.swing.term.widget.TermView;
import eye.swing.term.widget.ValueTermButton;
import eye.swing.term.widget.VarButton;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.InfixOp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TemplateOp;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueOp;
import eye.vodel.term.ValueTermVodel;

import javax.swing.JComponent;

/**
 * Lays out a term in its root's container, the way the formula reads: its name if it has one, then its value,
 * or its operator and its arguments (recursively).
 */
public class OpRenderer extends SwingRenderer<TermVodel, JComponent> {

	/**
	 * Adds the items of the term of the given view to the container, rendering its arguments in turn.
	 */
	public void addChildren(TermView view) {
		TermVodel term = view.vodel;
		if (term.getName() != null && !term.isLocal()) {
			view.var = new VarButton(view, term.getName());
			view.add(view.var);
			view.add("=");
		}
		if (term instanceof ValueTermVodel) {
			view.value = new ValueTermButton(view);
			view.add(view.value);
			return;
		}
		Operator op = term.op;
		if (op instanceof InfixOp) {
			addInfix(view, op);
		} else if (op instanceof TemplateOp) {
			addTemplate(view, (TemplateOp) op);
		} else {
			addCall(view, op);
		}
	}

	/**
	 * Renders a child term in the container of its parent's view.
	 */
	public TermView renderChild(TermVodel child, TermView parent) {
		TermView view = new TermView(child);
		view.setContainer(parent.getContainer());
		boolean wrap = child.getChildCount() > 1 && child.isLocal() && !(child.op instanceof ValueOp)
				&& !(parent.vodel instanceof RootTermVodel);
		if (wrap) {
			view.add("(");
		}
		OpRenderer renderer = (OpRenderer) OpRendererService.get().getRenderer(child);
		renderer.addChildren(view);
		if (wrap) {
			view.add(")");
		}
		view.endIndex = view.getContainer().focusableWrappers.size();
		return view;
	}

	/** a term with an operator is not rendered through the renderer map; roots render themselves */
	@Override
	protected void createWidget() {
		if (vodel instanceof RootTermVodel) {
			AbstractRootOpJ.renderRoot((RootTermVodel) vodel);
		}
	}

	/** label(arg, arg, ...), or one argument per row when the term is laid out vertically */
	private void addCall(TermView view, Operator op) {
		TermVodel term = view.vodel;
		String label = op.getLabel();
		if (op.leadingSep != null) {
			label += " " + op.leadingSep.trim();
		}
		if (term.verticalLayout && op.verticalLabel != null) {
			label = op.verticalLabel;
		}
		view.op = new OpButton(view, label);
		view.add(view.op);
		if (term.getChildCount() == 0) {
			return;
		}
		view.add("(");
		for (int i = 0; i < term.getChildCount(); i++) {
			if (term.verticalLayout) {
				view.getContainer().newLine(term.depth + 1);
			} else if (i == 1 && op.firstSep != null) {
				view.add(op.firstSep);
			} else if (i > 0) {
				view.add(op.middleSep == null ? "," : op.middleSep);
			}
			renderChild(term.getChild(i), view);
		}
		view.add(")");
		if (term.verticalLayout && op instanceof AbstractSeqOp) {
			view.getContainer().newLine(term.depth);
		}
	}

	/** arg op arg op arg */
	private void addInfix(TermView view, Operator op) {
		TermVodel term = view.vodel;
		for (int i = 0; i < term.getChildCount(); i++) {
			if (i == 1) {
				view.op = new OpButton(view, op.getLabel());
				view.add(view.op);
			} else if (i > 1) {
				if (term.verticalLayout) {
					view.getContainer().newLine(term.depth + 1);
				}
				view.add(op.getLabel());
			}
			renderChild(term.getChild(i), view);
		}
		if (view.op == null) {
			view.op = new OpButton(view, op.getLabel());
			view.add(view.op);
		}
	}

	/** the words of the template with the arguments in their places; the first words are the operator button */
	private void addTemplate(TermView view, TemplateOp op) {
		TermVodel term = view.vodel;
		for (int i = 0; i < op.childArgs.size(); i++) {
			String prefix = op.childArgs.get(i).prefix;
			if (view.op == null) {
				view.op = new OpButton(view, prefix.isEmpty() ? op.getLabel() : prefix);
				view.add(view.op);
			} else if (!prefix.isEmpty()) {
				view.add(prefix);
			}
			if (i < term.getChildCount()) {
				renderChild(term.getChild(i), view);
			}
		}
		if (view.op == null) {
			view.op = new OpButton(view, op.getLabel());
			view.add(view.op);
		}
		if (op.suffix != null && !op.suffix.isEmpty()) {
			view.add(op.suffix);
		}
	}
}
