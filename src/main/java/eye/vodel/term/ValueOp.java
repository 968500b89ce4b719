package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.Prop;
import eye.vodel.Vodel;

import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * The operator of a literal or reference ({@link ValueTermVodel}): a number, a date, true/false, a text, a property
 * or a variable. There is one per type; the wildcard one knows its cousins.
 */
public class ValueOp extends Operator {

	private final Map<OpType, ValueOp> cousins;

	private ValueOp(String name, OpType type, Map<OpType, ValueOp> cousins) {
		super(name, type);
		setLabel("value");
		this.cousins = cousins;
		cousins.put(type, this);
		OpService.register(this);
	}

	/**
	 * Creates the value ops of all types and returns the wildcard one.
	 */
	public static ValueOp createValueOps() {
		Map<OpType, ValueOp> cousins = new EnumMap<OpType, ValueOp>(OpType.class);
		ValueOp wildcard = null;
		for (OpType type : OpType.values()) {
			String name = type == OpType.wildcardOp ? "value" : type.name().replace("Op", "") + "-value";
			ValueOp op = new ValueOp(name, type, cousins);
			if (type == OpType.wildcardOp) {
				wildcard = op;
			}
		}
		return wildcard;
	}

	/** turns the term into a value term of this op (a new one, put in its place, unless it is one already) */
	@Override
	public ValueTermVodel become(TermVodel term) {
		if (term instanceof ValueTermVodel) {
			term.op = this;
			return (ValueTermVodel) term;
		}
		ValueTermVodel value = new ValueTermVodel(opType);
		value.op = this;
		Vodel parent = term.getParent();
		if (parent != null) {
			parent.replace(term, value);
			if (term.isRegistered()) {
				value.stealName(term);
			}
			term.kill(true);
		}
		return value;
	}

	/** the value op of the given type */
	public ValueOp getCousin(OpType type) {
		ValueOp cousin = cousins.get(type);
		return cousin == null ? cousins.get(OpType.wildcardOp) : cousin;
	}

	/** the type of the value held, or of the op while it holds none */
	@Override
	public OpType getCurrentType(TermVodel term) {
		Object value = term.getValue();
		if (value == null) {
			return opType;
		}
		if (value instanceof Boolean) {
			return OpType.boolOp;
		}
		if (value instanceof Number) {
			return OpType.numOp;
		}
		if (value instanceof Date) {
			return OpType.dateOp;
		}
		if (value instanceof TermVodel) {
			return value == term ? opType : ((TermVodel) value).getCurrentType();
		}
		if (value instanceof Prop) {
			OpType type = ((Prop) value).opType;
			return type == null ? OpType.wildcardOp : type;
		}
		if (value instanceof String) {
			return opType == OpType.wildcardOp ? OpType.stringOp : opType;
		}
		return opType;
	}

	@Override
	public String getHandle(TermVodel term) {
		String formatted = ((ValueTermVodel) term).getFormattedValue();
		return formatted == null ? "?" : formatted;
	}

	/** value ops are not picked from the tools */
	@Override
	public boolean isHidden() {
		return true;
	}

	public boolean isValueOp(Operator op) {
		return op instanceof ValueOp;
	}

	@Override
	public void toPrettyString(TermVodel term, String prefix, StringBuilder accum, java.util.Stack<TermVodel> vars) {
		Object value = term.getValue();
		if (value instanceof TermVodel && !((TermVodel) value).isLocal()) {
			TermVodel var = (TermVodel) value;
			accum.append(var.getName());
			if (!vars.contains(var)) {
				vars.add(var);
			}
		} else {
			accum.append(getHandle(term));
		}
	}

	@Override
	public String validate(TermVodel term) {
		return null;
	}

	@Override
	public boolean verify(TermVodel term) {
		term.errorMessage = null;
		return true;
	}
}
