// Stand-in for JIDE TreeMap's Ordering: the order in which sibling nodes are laid out.
package com.jidesoft.treemap;

import java.util.List;

public interface Ordering {
	void order(List<AbstractTreeMapNode> siblings);
}
