package eye.vodel.term;

import eye.prop.OpType;

/**
 * A list of values of which a trading model tries each and keeps the best.
 */
public class SeqChoiceOp extends SeqOp implements IsChoice {

	public SeqChoiceOp(String name, OpType type, OpType argType, String syn, String verticalLabel) {
		super(name, type, argType, syn, verticalLabel);
	}

	/** a choice term is not local: it has a name, by which the server's decisions (term name to value) name it */
	@Override
	public TermVodel become(TermVodel term) {
		TermVodel choice = super.become(term);
		choice.setLocal(false);
		return choice;
	}
}
