package eye.vodel.common.screen.controltree;

import eye.transfer.EyeType;
import eye.util.HasHandle;
import eye.util.StringUtil;

import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a {@link ControlTreeVodel}: a named item (operator, property, saved record...) or a group of them,
 * found by the tree's search through its search texts.
 */
public class ControlNode extends DefaultMutableTreeNode implements HasHandle {

	/** how the node is drawn and what it does */
	public final ControlTreeVodel.Style style;

	/** whether the node is opened while a search shows it */
	public boolean openInSearch;

	private String name;
	private String label;
	private String description;
	private EyeType type;

	/** what the search looks at first (name, label, synonyms...) and then (description) */
	private String primarySearch = "";
	private String secondarySearch = "";

	private boolean included = true;
	private boolean userOpened;

	public ControlNode(ControlTreeVodel.Style style) {
		this.style = style;
	}

	public ControlNode(ControlTreeVodel.Style style, String name, String label, String description) {
		this(style);
		this.name = name;
		this.label = label;
		this.description = description;
		createSearchText();
	}

	/** sets the search texts from the name, label and description (plus what subclasses add) */
	public void createSearchText() {
		StringBuilder primary = new StringBuilder();
		if (getName() != null) {
			primary.append(getName());
		}
		if (label != null && !label.equals(getName())) {
			primary.append(" ").append(stripHtml(label));
		}
		addToSearchText(primary);
		setPrimarySearch(primary.toString());
		setSecondarySearch(description == null ? "" : stripHtml(description));
	}

	@Override
	public ControlNode getChildAt(int index) {
		return (ControlNode) super.getChildAt(index);
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label == null ? getName() : label;
	}

	public String getName() {
		return name;
	}

	/** the description, or the label if there is none */
	public String getPrettyDescription() {
		String desc = getDescription();
		if (StringUtil.isEmpty(desc)) {
			return getLabel() == null ? "" : getLabel();
		}
		return desc;
	}

	public EyeType getType() {
		return type;
	}

	/** a node directly under the root */
	public boolean isFirstLevel() {
		return getParent() != null && getParent().getParent() == null;
	}

	/** whether the tree's current search shows the node */
	public boolean isIncluded() {
		return included;
	}

	public boolean isUserOpened() {
		return userOpened;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrimarySearch(String primarySearch) {
		this.primarySearch = primarySearch == null ? "" : primarySearch.toLowerCase();
	}

	public void setSecondarySearch(String secondarySearch) {
		this.secondarySearch = secondarySearch == null ? "" : secondarySearch.toLowerCase();
	}

	public void setType(EyeType type) {
		this.type = type;
	}

	public void setUserOpened(boolean userOpened) {
		this.userOpened = userOpened;
	}

	@Override
	public String toHandle() {
		return getName();
	}

	@Override
	public String toString() {
		return getName() == null ? "" : getName();
	}

	private static String stripHtml(String text) {
		return text.replaceAll("<[^>]*>", " ");
	}

	/** lets subclasses add words (synonyms, keywords) to the primary search text */
	protected void addToSearchText(StringBuilder primary) {
	}

	/**
	 * Marks the node (and its descendants) as shown or not for the search; a node is shown if it matches or one of
	 * its descendants does, in which case it is opened. Returns whether the node is shown.
	 */
	boolean search(String text, Pattern regex, boolean startsWith) {
		boolean childIncluded = false;
		for (int i = 0; i < getChildCount(); i++) {
			childIncluded |= getChildAt(i).search(text, regex, startsWith);
		}
		boolean matches;
		if (text == null || text.isEmpty()) {
			matches = true;
		} else if (regex != null) {
			matches = regex.matcher(primarySearch).find() || regex.matcher(secondarySearch).find();
		} else if (startsWith) {
			matches = (" " + primarySearch).contains(" " + text);
		} else {
			matches = primarySearch.contains(text) || secondarySearch.contains(text);
		}
		openInSearch = childIncluded && text != null && !text.isEmpty();
		included = matches || childIncluded;
		return included;
	}
}
