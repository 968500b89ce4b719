package eye.vodel.term;

import eye.prop.PropMap;
import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.ExceptionUtil;
import eye.util.NamedMap;

import java.util.List;

public class OpService extends EyeService {

	public NamedMap<Operator> allOperators = new NamedMap();
	public PropMap<Operator> subroutines = new PropMap();

	// All time operators
	public NamedMap<TimeOp> timeOps = new NamedMap();

	OpService() {
		setGlobalService(true);
	}

	public static <O extends OpService> O get() {
		// The lookup is by Ops.class and the result is cast to whatever type the caller expects.
		return (O) ServiceUtil.requireService(Ops.class);
	}

	/**
	 * Registers the operator by name only. Otherwise use register, which will
	 * call this as well.
	 * 
	 * @param op
	 *            the operator to register
	 */
	public static void globalRegister(Operator op) {
		((OpService) get()).doGlobalRegister(op);
	}

	public static void register(final Operator op) {
		get().doRegister(op);
	}

	public List<Operator> getOpList() {
		// Reads the registered service's subroutines rather than this instance's.
		NamedMap<Operator> opMap = get().subroutines.allProps;
		return opMap.getListCopy();
	}

	protected void doRegister(final Operator op) {
		// Every op goes into allOperators first. Ops of unsupported kinds are therefore already
		// registered by name when the throw below happens.
		globalRegister(op);
		assert op.opType != null;
		if (op instanceof IsChoice) {
			// Really an option operator loaded with an underlying choice
			subroutines.put(op);
		} else if (op instanceof SubRoutineOp) {
			subroutines.put(op);
		} else if (op instanceof PlaceholderOp) {
			// Placeholders are not stored in subroutines. Setting owner makes them act as if they
			// were.
			op.owner = subroutines; // manually set owner since not in
									// subroutines
		} else if (op instanceof ValueOp) {
			assert op.opType != null;
			subroutines.put(op);

		} else if (op instanceof TimeOp) {
			timeOps.put((TimeOp) op);
		} else {
			throw ExceptionUtil.throwUnsupported(op);
		}
	}

	@Override
	protected void init() {
		// timeOps is not reset here, so registered time ops survive init.
		allOperators = new NamedMap();
		subroutines = new PropMap();
	}

	private void doGlobalRegister(final Operator op) {
		assert op != null;
		assert op.opType != null;
		assert op.getName() != null;
		assert op.getLabel() != null;
		assert allOperators.get(op.getName()) == null;
		allOperators.put(op);
	}
}
