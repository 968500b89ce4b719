package eye.vodel.term;

import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

/**
 * A top level formula of the strategy (buy rule, sell rule, screen, a variable...): a term of a {@link RootOp}
 * holding the formula as its child. It is named (registered), so it is saved and loaded under its name.
 */
public class RootTermVodel extends TermVodel {

	/** the field shown before the formula, e.g. the security bought (not a child); may be null */
	public Vodel what;

	/** a local root with the variable op, for holding terms outside the strategy */
	public RootTermVodel() {
		if (Ops.VAR_ROOT == null) {
			OpService.get().ready();
		}
		becomeOp(Ops.VAR_ROOT);
	}

	public RootTermVodel(RootOp op) {
		super(op);
		setLocal(false);
	}

	public RootTermVodel(String name, String label, Vodel what, RootOp op) {
		super(op);
		setName(name);
		setLabel(label);
		this.what = what;
		setLocal(false);
	}

	/** a local variable root (the mock page's, a root made to save a variable) is called as normalizeName would */
	@Override
	public String getName() {
		String name = super.getName();
		if (name == null && isLocal() && op == Ops.VAR_ROOT && getChildCount() > 0) {
			return varBase();
		}
		return name;
	}

	@Override
	public RootTermVodel getRootTerm() {
		return this;
	}

	@Override
	public boolean isEmpty() {
		for (int i = 0; i < getChildCount(); i++) {
			TermVodel child = getChild(i);
			if (!(child instanceof ValueTermVodel) || !child.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	/** the "what" field (the security of a buy or sell root) is drawn with the root but is not its child */
	@Override
	public void endNormalize() {
		super.endNormalize();
		if (what != null) {
			what.normalize();
		}
	}

	/** an unnamed, non local root (a new variable root) is named after its variable */
	@Override
	protected void normalizeName() {
		if (getName() == null && !isLocal()) {
			String base = varBase();
			String name = base;
			int i = 1;
			while (Env.get(name) != null) {
				name = base + "_" + ++i;
			}
			setName(name);
		}
	}

	private String varBase() {
		String base = "var";
		if (getChildCount() > 0 && getChild(0).getName() != null) {
			base += StringUtil.upperCaseFirstLetter(getChild(0).getName());
		}
		return base;
	}
}
