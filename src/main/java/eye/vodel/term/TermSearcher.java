/*
 * Walks the strategy's children as a visitor and skips terms until it passes the start term, or
 * checks from the first term if there is none. It records the first matching term in found and
 * stops the walk. Callers use search and read found, which stays null when nothing matches.
 */
package eye.vodel.term;

import eye.util.StringUtil;
import eye.vodel.VodelVisitor;

/**
 * Searches the strategy's terms for the given key, starting after the given
 * term, or from the beginning if there is none.
 * 
 */
public final class TermSearcher extends VodelVisitor<TermVodel> {

	private final String key;
	private final TermVodel start;
	private boolean active;

	public TermVodel found;

	TermSearcher(String key, TermVodel start) {
		super(TermVodel.class);
		this.key = key;
		this.start = start;
		if (start == null)
			active = true;
	}

	public static TermSearcher search(String key, TermVodel start) {
		TermSearcher searcher = new TermSearcher(key, start);
		StrategyVodel.get().getChildren().visit(searcher);
		return searcher;
	}

	@Override
	public boolean beginVisit(TermVodel vodel) {
		if (active) {
			if (isMatch(vodel)) {
				found = vodel;
				stop();
				return false;
			}
		} else if (vodel == start)
			active = true;
		return true;
	}

	@Override
	public void endVisit(TermVodel vodel) {
	}

	private boolean isMatch(TermVodel vodel) {
		if (vodel instanceof RootTermVodel) {
			return false;
		}
		if (vodel instanceof TermVodel //
				&& (StringUtil.containsIgnoreCaseIfSearchLowerCase(vodel.getName(), key))) {
			return true;
		}

		if (vodel instanceof ValueTermVodel) {
			String formatted = ((ValueTermVodel) vodel).getFormattedValue();
			if (formatted == null)
				return false;
			if (StringUtil.containsIgnoreCaseIfSearchLowerCase(formatted, key))
				return true;
		} else {
			// Terms that hold no value also match on their op handle or name, as a case-sensitive
			// substring.
			if (vodel.op.toHandle().contains(key))
				return true;
			if (vodel.getName().contains(key)) {
				return true;
			}
		}

		return false;
	}

}
