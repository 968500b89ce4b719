package eye.client.batch;

import eye.page.stock.EyeRef;

import java.util.ArrayDeque;

/**
 * Gathers the records a batch job works through. Subclasses declare their
 * command line options with args4j's {@code @Option}.
 */
public abstract class Collector {

	private final ArrayDeque<EyeRef> queue = new ArrayDeque<>();

	/** queues the record, once */
	public void add(EyeRef ref) {
		if (!queue.contains(ref)) {
			queue.add(ref);
		}
	}

	/** fills the queue with the records to extract */
	public abstract void gatherCandidates(ClientJob job);

	/** the next record, or null when done */
	public EyeRef next() {
		return queue.poll();
	}

	public int size() {
		return queue.size();
	}
}
