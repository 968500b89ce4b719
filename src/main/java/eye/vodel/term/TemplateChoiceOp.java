package eye.vodel.term;

import eye.prop.OpType;

/**
 * A range of values (from, to, step) of which a trading model tries each and keeps the best.
 */
public class TemplateChoiceOp extends TemplateOp implements IsChoice {

	public TemplateChoiceOp(String name, OpType type, String template, String signature) {
		super(name, type, template, signature);
	}

	/** a choice term is not local: it has a name, by which the server's decisions (term name to value) name it */
	@Override
	public TermVodel become(TermVodel term) {
		TermVodel choice = super.become(term);
		choice.setLocal(false);
		return choice;
	}
}
