package eye.vodel.term;

import eye.page.stock.EyeRef;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.util.DataEntryException;
import eye.util.HasAliases;
import eye.util.StringUtil;
import eye.vodel.Vodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.function.Function;

/**
 * An operator of the formula language: it gives a {@link TermVodel} its meaning and says which children (arguments)
 * the term takes. Operators are registered with the {@link OpService} by name, which is also how they are saved.
 */
public abstract class Operator extends Prop implements HasAliases {

	/** synonyms, comma separated; the first is the operator's alias */
	public String syn;

	/** a saved formula showing how the operator is used */
	public EyeRef example;

	/** TRUE: a term of this op must be local (unnamed); FALSE: must be a named variable; null: either */
	public Boolean mustBeLocal;

	/** the name given to a variable made from a term of this op */
	public String defaultVarName;

	/** the fewest arguments a term of this op may have */
	public int minArgs;

	/** the label shown above the arguments when laid out vertically */
	public String verticalLabel;

	/** text shown before the first argument, between the arguments, and after the first one */
	public String leadingSep, middleSep, firstSep;

	/** if set, gives the handle of a term of this op */
	public Function<TermVodel, String> toHandle;

	private String signature;

	private final List<String> aliases = new ArrayList<String>();

	/** with more arguments than this, the arguments are laid out vertically; 0 for never */
	private int verticalThreshold;

	protected Operator(String name, OpType type) {
		super(name, type);
		setLabel(name);
		frequency = Frequency.standard;
	}

	/** whether a child of the given type fits one of this op's arguments */
	public boolean accepts(OpType type) {
		int count = Math.max(minArgs, 1);
		for (int i = 0; i < count; i++) {
			if (getChildType(i).canAcceptOrConvert(type)) {
				return true;
			}
		}
		return false;
	}

	/** whether the term could be this op's first argument */
	public boolean acceptsChild(TermVodel child) {
		return getChildType(0).canAcceptOrConvert(child.getCurrentType());
	}

	/**
	 * Adds a new argument to the term after the given child (at the end if null) and returns it.
	 */
	public TermVodel addArg(TermVodel term, TermVodel after) {
		if (!isVarArg()) {
			throw new DataEntryException("<HTML><b>" + term.getHandle() + "</b> cannot take another argument");
		}
		int index = after == null || after.getParent() != term ? term.getChildCount() : after.getIndex() + 1;
		TermVodel child = createChild(index);
		term.add(index, child);
		return child;
	}

	public void addKeyword(String keyword) {
		if (StringUtil.isEmpty(keywords)) {
			keywords = keyword;
		} else {
			keywords += "," + keyword;
		}
	}

	/**
	 * Makes the term a term of this op, adding the arguments it lacks. A value term cannot hold this op, so it is
	 * replaced by a new term; the term that now has this op is returned.
	 */
	public TermVodel become(TermVodel term) {
		TermVodel target = term;
		if (term instanceof ValueTermVodel) {
			target = replaceValueTerm((ValueTermVodel) term);
		}
		target.op = this;
		fitChildren(target);
		return target;
	}

	/** whether the term may take this op where it stands */
	public boolean canBecome(TermVodel term) {
		OpType wanted;
		if (term.getParent() instanceof TermVodel) {
			wanted = term.getRequestedType();
		} else {
			wanted = term.getCurrentType();
		}
		return wanted.canAcceptOrConvert(getReturnType());
	}

	/** lays the term's arguments out vertically when there are more than the threshold */
	public void checkForVerticalLayout(TermVodel term) {
		term.verticalLayout = verticalThreshold > 0 && term.getChildCount() > verticalThreshold;
	}

	/** a new, empty argument for the given position */
	public TermVodel createChild(int index) {
		return new ValueTermVodel(getChildType(index));
	}

	@Override
	public String[] getAliases() {
		List<String> all = new ArrayList<String>();
		if (syn != null) {
			for (String s : syn.split(",")) {
				if (StringUtil.hasContent(s)) {
					all.add(s.trim());
				}
			}
		}
		all.addAll(aliases);
		return all.isEmpty() ? null : all.toArray(new String[all.size()]);
	}

	/** the type of the argument at the given position */
	public OpType getChildType(int index) {
		return OpType.wildcardOp;
	}

	/** the type a term of this op currently has (a wildcard op takes the type of its arguments) */
	public OpType getCurrentType(TermVodel term) {
		return opType;
	}

	/** the op's type or, when that is the wildcard, the current type of the term's first argument (if any) */
	protected OpType getWildcardType(TermVodel term) {
		if (opType == OpType.wildcardOp && term.getChildCount() > 0) {
			return term.getChild(0).getCurrentType();
		}
		return opType;
	}

	/** how a term of this op is called when it has no name */
	public String getHandle(TermVodel term) {
		if (toHandle != null) {
			return toHandle.apply(term);
		}
		return getLabel();
	}

	public OpType getReturnType() {
		return opType;
	}

	public String getSignature() {
		if (signature == null) {
			return getLabel();
		}
		return signature;
	}

	public int getVerticalThreshold() {
		return verticalThreshold;
	}

	/** whether switching a term from this op to the other keeps its arguments meaningful */
	public boolean isCompatibleSignature(Operator other, TermVodel term) {
		if (other == this) {
			return true;
		}
		if (other instanceof ValueOp || this instanceof ValueOp || other.isVarArg() != isVarArg()) {
			return false;
		}
		if (!other.isVarArg() && other.minArgs != term.getChildCount()) {
			return false;
		}
		for (int i = 0; i < term.getChildCount(); i++) {
			if (other.getChildType(i).cannotAcceptOrConvert(term.getChild(i).getCurrentType())) {
				return false;
			}
		}
		return true;
	}

	/** whether a term of this op may be local (unnamed) */
	public boolean isLocalAllowed() {
		return mustBeLocal != Boolean.FALSE;
	}

	/** operators the user can pick from the tools */
	public boolean isUserOp() {
		return !(this instanceof RootOp || this instanceof ValueOp || this instanceof TimeOp || this instanceof MinionOp
				|| this instanceof PlaceholderOp);
	}

	/** whether a term of this op takes any number of arguments */
	public boolean isVarArg() {
		return false;
	}

	/** adds other names, comma separated, the operator can be found by */
	public void setAlias(String alias) {
		for (String s : alias.split(",")) {
			if (StringUtil.hasContent(s) && !aliases.contains(s.trim())) {
				aliases.add(s.trim());
			}
		}
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setVerticalThreshold(int verticalThreshold) {
		this.verticalThreshold = verticalThreshold;
	}

	/** prints the term with this op: the label and then the arguments in brackets */
	public void toPrettyString(TermVodel term, String prefix, StringBuilder accum, Stack<TermVodel> vars) {
		accum.append(getLabel());
		if (term.getChildCount() > 0) {
			accum.append("(");
			for (int i = 0; i < term.getChildCount(); i++) {
				if (i > 0) {
					accum.append(", ");
				}
				term.getChild(i).toPrettyString(prefix, accum, vars);
			}
			accum.append(")");
		}
	}

	/**
	 * Checks the types of the term's arguments, throwing a user exception for the first that does not fit.
	 */
	public void typeCheck(TermVodel term) {
		for (int i = 0; i < term.getChildCount(); i++) {
			term.getChild(i).checkType(getChildType(i));
		}
	}

	/**
	 * @return a message for the user if the term is not a correct term of this op, null otherwise
	 */
	public String validate(TermVodel term) {
		if (term.getChildCount() < minArgs) {
			return "<HTML><b>" + term.getHandle() + "</b> needs at least " + minArgs + " arguments";
		}
		for (int i = 0; i < term.getChildCount(); i++) {
			TermVodel child = term.getChild(i);
			OpType wanted = getChildType(i);
			if (wanted.cannotAcceptOrConvert(child.getCurrentType())) {
				return "<HTML><b>" + child.getHandle() + "</b> should be of type " + wanted.getLabel() + " rather than "
						+ child.getCurrentType().getLabel();
			}
			String childMessage = child.validate();
			if (childMessage != null) {
				return childMessage;
			}
		}
		return null;
	}

	/**
	 * Checks the term's structure, keeping the problem (if any) in its error message.
	 */
	public boolean verify(TermVodel term) {
		String message = null;
		if (term.getChildCount() < minArgs) {
			message = term.getHandle() + " needs at least " + minArgs + " arguments";
		} else {
			for (int i = 0; i < term.getChildCount() && message == null; i++) {
				if (getChildType(i).cannotAcceptOrConvert(term.getChild(i).getCurrentType())) {
					term.getChild(i).reportWrongType(getChildType(i));
					message = term.getChild(i).errorMessage;
				}
			}
		}
		term.errorMessage = message;
		return message == null;
	}

	/** adds the arguments a term of this op lacks */
	protected void fitChildren(TermVodel term) {
		for (int i = term.getChildCount(); i < minArgs; i++) {
			term.add(createChild(i));
		}
	}

	@Override
	protected String getTypeSuffix() {
		return "Op";
	}

	/**
	 * Puts a new (compound) term in the place of the value term; a value it held becomes the first argument if it
	 * fits there.
	 */
	protected TermVodel replaceValueTerm(ValueTermVodel valueTerm) {
		TermVodel replacement = new TermVodel();
		replacement.op = this;
		Vodel parent = valueTerm.getParent();
		if (parent != null) {
			parent.replace(valueTerm, replacement);
			if (valueTerm.isRegistered()) {
				replacement.stealName(valueTerm);
			}
		}
		if (valueTerm.getValue() != null && getChildType(0).canAcceptOrConvert(valueTerm.getCurrentType())) {
			replacement.add(valueTerm);
		} else if (parent != null) {
			valueTerm.kill(true);
		}
		return replacement;
	}
}
