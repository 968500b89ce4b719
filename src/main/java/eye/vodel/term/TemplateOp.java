package eye.vodel.term;

import eye.prop.OpType;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An operator with a fixed list of arguments given by a template such as
 * "ema of target:num over interval:num days": each word "name:type[:default]" is an argument, the other words are
 * the text around them.
 */
public class TemplateOp extends SubRoutineOp {

	private static final Pattern ARG = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*):(num|bool|wildcard|date|string)(?::(.+))?");

	/** one argument of the template */
	public static class Arg {
		public final String name;
		public final OpType type;
		/** the text of the value a new term starts with, or null */
		public final String defaultValue;
		/** the template text before the argument */
		public final String prefix;

		public Arg(String name, OpType type, String defaultValue, String prefix) {
			this.name = name;
			this.type = type;
			this.defaultValue = defaultValue;
			this.prefix = prefix;
		}

		/**
		 * A slave argument only tunes the main ones (a time window, a preset option), so it can never stand in for
		 * the whole term.
		 */
		public boolean isSlave() {
			return defaultValue != null || "interval".equals(name) || "startDate".equals(name);
		}

		@Override
		public String toString() {
			return name + ":" + type;
		}
	}

	private static OpType toType(String label) {
		switch (label) {
		case "num":
			return OpType.numOp;
		case "bool":
			return OpType.boolOp;
		case "date":
			return OpType.dateOp;
		case "string":
			return OpType.stringOp;
		default:
			return OpType.wildcardOp;
		}
	}

	/** the arguments, in order */
	public final List<Arg> childArgs = new ArrayList<Arg>();

	/** the template text after the last argument */
	public String suffix = "";

	public final String template;

	public TemplateOp(String name, OpType type, String template, String signature) {
		this(name, type, template, signature, null);
	}

	public TemplateOp(String name, OpType type, String template, String signature, String syn) {
		super(name, type);
		this.template = template;
		setSignature(signature);
		this.syn = syn;
		StringBuilder text = new StringBuilder();
		for (String word : template.trim().split("\\s+")) {
			Matcher matcher = ARG.matcher(word);
			if (matcher.matches()) {
				childArgs.add(new Arg(matcher.group(1), toType(matcher.group(2)), matcher.group(3), text.toString().trim()));
				text.setLength(0);
			} else {
				text.append(word).append(' ');
			}
		}
		suffix = text.toString().trim();
		minArgs = childArgs.size();
	}

	/**
	 * Creates the value term for the argument at index, set to the argument's default value, and inserts it there.
	 */
	public TermVodel createChildForArg(TermVodel term, int index) {
		TermVodel child = createChild(index);
		term.add(index, child);
		return child;
	}

	@Override
	public TermVodel createChild(int index) {
		ValueTermVodel child = new ValueTermVodel(getChildType(index));
		if (index < childArgs.size() && childArgs.get(index).defaultValue != null) {
			try {
				child.populateValue(childArgs.get(index).defaultValue, false);
			} catch (RuntimeException e) {
				Log.warning("Could not set the default " + childArgs.get(index).defaultValue + " of " + getName() + ": "
						+ e.getMessage());
			}
		}
		return child;
	}

	@Override
	public OpType getChildType(int index) {
		if (index < childArgs.size()) {
			return childArgs.get(index).type;
		}
		return OpType.wildcardOp;
	}

	/** a wildcard template has the type of its first wildcard argument */
	@Override
	public OpType getCurrentType(TermVodel term) {
		if (opType != OpType.wildcardOp) {
			return opType;
		}
		for (int i = 0; i < childArgs.size() && i < term.getChildCount(); i++) {
			if (childArgs.get(i).type == OpType.wildcardOp) {
				return term.getChild(i).getCurrentType();
			}
		}
		return opType;
	}

	@Override
	public void toPrettyString(TermVodel term, String prefix, StringBuilder accum, java.util.Stack<TermVodel> vars) {
		for (int i = 0; i < childArgs.size(); i++) {
			Arg arg = childArgs.get(i);
			if (arg.prefix.length() > 0) {
				accum.append(arg.prefix).append(' ');
			}
			if (i < term.getChildCount()) {
				TermVodel child = term.getChild(i);
				boolean wrap = child.getChildCount() > 1 && child.isLocal() && !(child.op instanceof ValueOp);
				accum.append(wrap ? "(" : "");
				child.toPrettyString(prefix, accum, vars);
				accum.append(wrap ? ")" : "");
			} else {
				accum.append('?');
			}
			accum.append(' ');
		}
		accum.append(suffix);
	}

	/** removes surplus arguments, adds the missing ones */
	@Override
	protected void fitChildren(TermVodel term) {
		while (term.getChildCount() > childArgs.size()) {
			TermVodel extra = term.getLastChild();
			extra.removeFromParent();
			if (extra.isLocal()) {
				extra.kill(true);
			}
		}
		for (int i = term.getChildCount(); i < childArgs.size(); i++) {
			createChildForArg(term, i);
		}
	}
}
