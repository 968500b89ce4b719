package eye.vodel.term;

import eye.prop.OpType;

/**
 * One item (row) of a boss op, e.g. "case cond then a" of a switch.
 */
public class MinionItemOp extends TemplateOp implements MinionOp {

	public MinionItemOp(String name, OpType type, String template) {
		super(name, type, template, template);
	}
}
