// Stand-in for JIDE TreeMap's OrderingFactory: ORIGINAL keeps table order; the default puts the largest first.
package com.jidesoft.treemap;

import java.util.Comparator;

public final class OrderingFactory {
	public static final Ordering ORIGINAL = siblings -> {
	};

	static final Ordering LARGEST_FIRST = siblings -> siblings
			.sort(Comparator.comparingDouble((AbstractTreeMapNode n) -> n.size).reversed());

	private OrderingFactory() {
	}
}
