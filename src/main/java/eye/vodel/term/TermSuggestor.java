/*
 * Gathers completions for the typed text: a value term's formatter may supply them and end the
 * search; otherwise variables, then user operators, then properties are added, each filtered by
 * the type the term's place requests.
 */
package eye.vodel.term;

import eye.prop.OpType;
import eye.prop.PropLookupService;
import eye.util.StringUtil;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.util.ArrayList;
import java.util.List;

/**
 * The completions offered while typing into a term: variables, properties and operators that fit where the term
 * stands (or what its value formatter suggests).
 */
public class TermSuggestor extends ArrayList<Object> {

	/**
	 * Cap on variables and operators added; properties are asked only for the room left.
	 */
	public static int LIMIT = 20;

	public final String text;

	public final TermVodel term;

	public TermSuggestor(String text, TermVodel term) {
		this.text = text == null ? "" : text.trim();
		this.term = term;
		if (term instanceof ValueTermVodel && ((ValueTermVodel) term).codedFormatter != null) {
			// A true result means the formatter's suggestions replace all the others.
			if (((ValueTermVodel) term).codedFormatter.addSuggestions(this, this.text)) {
				return;
			}
		}
		// Blank text offers nothing beyond formatter suggestions.
		if (this.text.length() == 0) {
			return;
		}
		// A term whose parent is not a term accepts any type.
		OpType wanted = term.getParent() instanceof TermVodel ? term.getRequestedType() : OpType.wildcardOp;
		addVars(wanted);
		addOps(wanted);
		if (size() < LIMIT) {
			PropLookupService.get().addSuggestions(this, this.text.toLowerCase(), wanted, LIMIT - size());
		}
	}

	@Override
	public boolean add(Object suggestion) {
		// Keeps each suggestion once, so overlapping sources add no repeats.
		if (contains(suggestion)) {
			return false;
		}
		return super.add(suggestion);
	}

	private void addOps(OpType wanted) {
		List<Operator> matches = OpService.get().allOperators.getPrefixMatches(text.toLowerCase());
		for (Operator op : matches) {
			// Checked before each match, so with 18 entries already at most 2 operators are added.
			if (size() >= LIMIT) {
				return;
			}
			if (op.isUserOp() && !op.isHidden() && wanted.canAcceptOrConvert(op.getReturnType())) {
				add(op);
			}
		}
	}

	private void addVars(OpType wanted) {
		String lower = text.toLowerCase();
		for (Vodel vodel : Env.getVodels()) {
			if (size() >= LIMIT) {
				return;
			}
			// Skips the term itself and root formulas.
			if (vodel instanceof TermVodel && vodel != term && !(vodel instanceof RootTermVodel)) {
				TermVodel var = (TermVodel) vodel;
				String name = var.getName();
				// A variable the term is part of is not offered.
				if (name != null && !term.isDescendantOf(var) && StringUtil.containsIgnoreCaseIfSearchLowerCase(name, lower)
						&& wanted.canAcceptOrConvert(var.getCurrentType())) {
					add(var);
				}
			}
		}
	}
}
