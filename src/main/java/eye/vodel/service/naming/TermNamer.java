/*
 * Generates variable names for term vodels. genName builds a raw name either from a value term's
 * value or from the operator plus a hint merged from the children's names. normalize then
 * lowercases the name, strips some suffixes and appends numbers until the name is free in Env and
 * not forbidden. A null raw name or any thrown error falls back to the generic var0, var1
 * sequence. Local terms are never named.
 */
package eye.vodel.service.naming;

import eye.NameInfo;
import eye.prop.Prop;
import eye.util.collection.ListUtil;
import eye.util.logging.Log;
import eye.vodel.VodelVisitor;
import eye.vodel.page.Env;
import eye.vodel.term.AbstractBossOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.OpService;
import eye.vodel.term.Operator;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.util.ArrayList;
import java.util.List;

public class TermNamer extends VodelNamer<TermVodel> {
	public static String genRawNameFromOperator(String targetHint, Operator op) {
		String name = op.getLabel();
		if (op.defaultVarName != null)
			name = op.defaultVarName;
		else if (name.length() == 1 && op.getAliases() != null) {
			// A one-character label is swapped for the first alias before any hint is appended.
			name = op.getAliases()[0];
		}

		// Example: label "sum", no defaultVarName, hint "revenue" gives "sum_revenue".
		if (targetHint != null)
			return name + "_" + targetHint;
		if (op.defaultVarName != null) {
			return name;
		}
		// With no hint, a hyphenated operator name is used whole, then the first alias, and
		// otherwise the label plus "_term".
		if (op.getName().contains("-"))
			return op.getName();
		if (op.getAliases() != null)
			return op.getAliases()[0];
		return name + "_term";

	}

	public static TermNamer get() {
		return (TermNamer) Env.getNamingService().namers.require("Term");
	}

	public static String normalize(String attempt) {
		// variable names are lower case
		attempt = attempt.toLowerCase();
		// Example: "Rev Q1" becomes "rev q1", then "rev_q1", and the "_q[0-8]" strip leaves "rev".
		attempt = attempt.replaceAll("[^a-z0-9_]+", "_");

		attempt = attempt.replaceAll("_q[0-8]", "");
		attempt = attempt.replace("_t12m", "");
		attempt = attempt.replaceAll("_[0-8]q", "");
		attempt = attempt.replaceAll("_[0-8]y", "");
		if (!NameInfo.isVar(attempt))
			attempt = "var";
		int i = 1;
		String name = attempt;
		// prevent any variable from becoming a reserved word like sum
		if (OpService.get().allOperators.containsKey(name))
			name = attempt + "_term";
		Env env = Env.get();
		// The counter is pre-incremented from 1, so the first retry is "rev_2", then "rev_3".
		// Suffixes are built on attempt, which drops any "_term" added above, so the check after
		// the loop adds it again.
		while (env.contains(name) || NamingService.get().isForbidden(name)) {
			name = attempt + "_" + ++i;
		}
		if (OpService.get().allOperators.containsKey(name))
			name = name + "_term";
		return name;
	}

	static private String genNameFromValueTerm(ValueTermVodel vodel) {
		Object value = vodel.getValue();
		if (value instanceof ImportProp)
			return vodel.getHandle() + "_ref"; // make sure to avoid collision
												// with self reference
		if (value instanceof Prop)
			return vodel.getHandle();
		if (value instanceof Number)
			return "num";
		if (value instanceof Boolean)
			return "bool";

		return null;
	}

	/**
	 * Builds a name hint from the children, like revenue or
	 * of_revenue_and_cost. May return null.
	 * 
	 */
	static private String genTargetFromChildren(TermVodel vodel) {
		// merge all the childrens names together
		final List<String> targets = new ArrayList();
		// Returning false stops descent. Named non-local children give their simple name, value
		// terms give the prop prefix or the referenced term's name, and boss-op subtrees are
		// skipped. All other children are searched deeper.
		vodel.getChildren().visit(new VodelVisitor<TermVodel>() {
			@Override
			public boolean beginVisit(TermVodel vodel) {
				if (!vodel.isLocal() && vodel.getName() != null) {
					ListUtil.addUnique(targets, vodel.getSimpleName());
					return false;
				}
				if (vodel instanceof ValueTermVodel) {
					Object value = ((ValueTermVodel) vodel).getValue();
					if (value instanceof Prop)
						ListUtil.addUnique(targets, ((Prop) value).getVarPrefix());
					else if (value instanceof TermVodel) {
						ListUtil.addUnique(targets, ((TermVodel) value).getSimpleName());
					}
					return false;
				}
				if (vodel.op instanceof AbstractBossOp)
					return false;
				return true;
			}
		});
		if (targets.size() == 0)
			return null;
		if (targets.size() == 1)
			return targets.get(0);
		// Example: ["revenue"] gives "revenue", ["revenue","cost"] gives "of_revenue_and_cost",
		// and three or more give "revenue_etc".
		if (targets.size() < 3)
			return "of_" + ListUtil.toString(targets, "_and_");
		return targets.get(0) + "_etc";
	}

	public int nonLocalCount;

	public String createName() {
		// Starts at -1 so the first helper call yields "var0". Each helper call increments the
		// counter and recurses past names already in Env.
		nonLocalCount = -1;
		String name = createNameHelper();
		assert name != null;
		return name;
	}

	@Override
	public void createName(TermVodel vodel) {
		if (vodel.isLocal())
			return;
		String name = genName(vodel);
		vodel.setName(name);
	}

	public String createNameHelper() {
		nonLocalCount++;
		String name = "var" + nonLocalCount;
		if (Env.get().contains(name))
			return createNameHelper();
		return name;
	}

	public String genName(TermVodel vodel) {
		String raw;
		try {
			raw = genRawName(vodel);

			if (raw != null) {
				return normalize(raw);

			}
		} catch (Throwable e) {
			// Any Throwable, not only exceptions, is logged and routed to the generic name.
			Log.severe(e);
		}

		// fall back to a generic name in case something broke

		return createNameHelper();
	}

	private final String genRawName(TermVodel vodel) {
		if (vodel instanceof ValueTermVodel)
			return genNameFromValueTerm((ValueTermVodel) vodel);

		String targetHint = genTargetFromChildren(vodel);

		Operator op = vodel.op;
		return genRawNameFromOperator(targetHint, op);
	}
}
