// Stand-in for swinghelper's CheckThreadViolationRepaintManager: a RepaintManager that logs Swing repaints and revalidations requested off the event thread.
package org.jdesktop.swinghelper.debug;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class CheckThreadViolationRepaintManager extends RepaintManager {

	private static final Logger LOG = Logger.getLogger(CheckThreadViolationRepaintManager.class.getName());
	private static final StackWalker WALKER = StackWalker.getInstance();

	private boolean completeCheck = true;
	/** call sites already reported, so each is logged once */
	private final Set<String> reported = ConcurrentHashMap.newKeySet();

	public CheckThreadViolationRepaintManager() {
	}

	public boolean isCompleteCheck() {
		return completeCheck;
	}

	/** if false, only components that are showing are checked */
	public void setCompleteCheck(boolean completeCheck) {
		this.completeCheck = completeCheck;
	}

	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		check(component);
		super.addInvalidComponent(component);
	}

	@Override
	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		check(component);
		super.addDirtyRegion(component, x, y, w, h);
	}

	private void check(JComponent c) {
		if (SwingUtilities.isEventDispatchThread() || (!completeCheck && !c.isShowing()))
			return;
		// the frames above this manager and RepaintManager, nearest first
		java.util.List<StackWalker.StackFrame> frames = WALKER.walk(s -> s
				.dropWhile(f -> f.getClassName().equals(CheckThreadViolationRepaintManager.class.getName())
						|| f.getClassName().equals(RepaintManager.class.getName()))
				.limit(8).collect(Collectors.toList()));
		// a plain repaint() called from outside Swing is allowed on any thread
		int i = 0;
		while (i < frames.size() && frames.get(i).getMethodName().equals("repaint"))
			i++;
		if (i > 0 && i < frames.size() && !frames.get(i).getClassName().startsWith("javax.swing."))
			return;
		String site = frames.stream().map(Object::toString).collect(Collectors.joining(" < "));
		if (reported.add(site)) {
			LOG.log(Level.WARNING, "Swing component changed off the event dispatch thread (thread \""
					+ Thread.currentThread().getName() + "\"): " + c.getClass().getName(),
					new IllegalStateException("EDT violation"));
		}
	}
}
