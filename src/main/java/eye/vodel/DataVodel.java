package eye.vodel;

import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * A vodel holding data of the page's record: it is saved with the record (when {@link #saved}) and loaded back
 * from it. Changing it makes the page dirty.
 */
public abstract class DataVodel extends Vodel {

	/** whether this vodel is part of the record saved to the server */
	public boolean saved = true;

	private boolean dirty;
	private boolean ignoreForDirty;
	private boolean ignoreForOutOfDate;

	public boolean isDirty() {
		return dirty;
	}

	public boolean isIgnoreForDirty() {
		return ignoreForDirty;
	}

	public boolean isIgnoreForOutOfDate() {
		return ignoreForOutOfDate;
	}

	public boolean isSaved() {
		return saved;
	}

	/**
	 * Fills in this vodel from the given text (as the user or the server gave it).
	 */
	public abstract void populate(String toParse);

	/**
	 * Marks this vodel (and, when it becomes dirty, its page) as changed since the last save.
	 */
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		// as TermVodel.becomeDirty: values set while the page builds its vodels are no change of the record
		if (dirty && !ignoreForDirty && saved && isNormalized()) {
			PageVodel page = Env.get() == null ? null : Env.getPage();
			if (page != null && page.isLive()) {
				page.setDirty(true);
			}
		}
	}

	/** changes of this vodel do not make the page dirty */
	public void setIgnoreForDirty(boolean ignore) {
		this.ignoreForDirty = ignore;
	}

	/** changes of this vodel do not make the page's results out of date */
	public void setIgnoreForOutOfDate(boolean ignore) {
		this.ignoreForOutOfDate = ignore;
	}

	/**
	 * @return a message for the user if the vodel's content is not valid, null otherwise
	 */
	public String validate() {
		return null;
	}

	/**
	 * Tells the page that its results no longer match its inputs, unless this vodel is ignored for that.
	 */
	protected void markOutOfDate() {
		if (!ignoreForOutOfDate) {
			PageVodel page = Env.get() == null ? null : Env.getPage();
			if (page != null && page.isLive() && isDescendantOf(page)) {
				page.setOutOfDate(true);
			}
		}
	}
}
