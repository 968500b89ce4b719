package eye.vodel.term;

import eye.prop.OpType;

/**
 * An operator the user can put into formulas; it registers itself with the {@link OpService} as a subroutine.
 */
public abstract class SubRoutineOp extends Operator {

	protected SubRoutineOp(String name, OpType type) {
		super(name, type);
		OpService.register(this);
	}
}
