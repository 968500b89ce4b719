package eye.vodel;

/**
 * Visits a vodel and its descendants depth first (see {@link Vodel.Children#visit(VodelVisitor)}). If clazz
 * is set only vodels of that class are handed to beginVisit/endVisit, but all children are walked.
 */
public abstract class VodelVisitor<V extends Vodel> {

	/** what {@link Vodel.Children#visit(VodelVisitor)} returns */
	public Object result;

	/** once set, the walk ends */
	public boolean stopped;

	/** the class of the vodels visited, or null for all */
	public final Class clazz;

	public VodelVisitor() {
		this(null);
	}

	public VodelVisitor(Class<V> clazz) {
		this.clazz = clazz;
	}

	/**
	 * @return whether the children of the vodel should be visited
	 */
	public abstract boolean beginVisit(V vodel);

	public void endVisit(V vodel) {
	}

	public void stop() {
		stopped = true;
	}

	/** ends the walk with the given result */
	public void stop(Object result) {
		this.result = result;
		stopped = true;
	}
}
