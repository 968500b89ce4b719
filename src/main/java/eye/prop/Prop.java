/*
 * Models a named data property (its operation type, unit, owning PropMap, category and optional
 * time code) and files it into its owner's lookup maps. New variants come from a shallow clone:
 * copy(PropMap) moves a prop to another owner and prefixes its name, while copy(String, String)
 * makes a time-coded variant by suffixing the name. Both copies then call register, which stores
 * the prop in its owner and in its category's children. setOwner files the prop under allProps and
 * one of the bool, num or date maps by opType, so opType must be set before it runs.
 */
package eye.prop;

import eye.swing.Sizes;
import eye.util.ExceptionUtil;
import eye.util.Hidable;
import eye.util.LabeledObject;
import eye.util.StringUtil;
import eye.util.logging.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/** Represents a property. E.g., Date, Price, P/e etc. */
public class Prop extends LabeledObject implements Hidable, Cloneable {
	/**
	 * isHidden reads this flag, so changing it shows or hides every prop whose source is AAII.
	 */
	public static boolean HIDE_AAII = true;
	public static final String AAII = "AAII";
	public static final String SEP = ":";

	public static String institutionalPropRefText = "#018F91";

	/** The format for an allowable property name. */
	private static final Pattern PROP_FORMAT = Pattern.compile("(([A-Z]*)|(B[1-9])[:])?[A-Z]+[A-Za-z0-9.a_]*");

	/** How often a property is reported, from most to least common. */
	public static enum Frequency {
		important, standard, frequent, irregular, rare;

		/**
		 * The first three constants count as common and the last two do not.
		 */
		public boolean isCommon() {
			switch (this) {
			case important:
			case standard:
			case frequent:
				return true;
			case irregular:
			case rare:
				return false;
			default:
				throw new IllegalStateException(this + " isnot ranked correctly. Help!");
			}
		}

		/**
		 * Ranks rise by 100 from important to rare, so a lower number means a more common
		 * property.
		 */
		public int rank() {
			switch (this) {
			case important:
				return 100;
			case standard:
				return 200;
			case frequent:
				return 300;
			case irregular:
				return 400;
			case rare:
				return 500;
			default:
				throw new IllegalStateException(this + " isnot ranked correctly. Help!");

			}
		}
	}

	/**
	 * Equivalent to a <i>rank</i>. Intermediate level data structure for organizing Prop category info. Think of this
	 * as the <i>key</i>
	 */
	public static class PropCat extends LabeledObject {
		/**
		 * Filled by Prop.register for each prop whose category is this one.
		 */
		public List<Prop> children = new ArrayList<>();
		public String classifications;

		public void add(Prop prop) {
			children.add(prop);
		}

		@Override
		public void toPrettyString(String prefix, StringBuilder buf) {
			super.toPrettyString(prefix, buf);
			buf.append(children);
		}

		@Override
		public String toString() {
			return getLabel();
		}

		@Override
		protected String getTypeSuffix() {
			return "PropCat";
		}
	}

	/**
	 * The whole string must match. "PE" and "B2:Price" pass, but "ABC:Price" fails because only
	 * the B-digit prefix may carry the colon, and "price" fails because names start uppercase.
	 */
	public static boolean isProp(String base) {
		return PROP_FORMAT.matcher(base).matches();
	}

	public OpType opType;

	public PropMap owner;
	private String unit;

	protected String shortLabel;

	public String keywords;
	private String unitLabel;

	public PropCat category;

	public String source;
	public boolean isInstitutional;

	/**
	 * Set by copy(String, String), which also appends "_" plus this code to the name; getRootName
	 * relies on that suffix.
	 */
	public String timeCode;

	private String timeLabel;

	public boolean global;

	/**
	 * Any non-null value marks the prop retired, but a value starting with "#" does not count as a
	 * replacement in isReplaced.
	 */
	public String replacedWith;

	public Frequency frequency;

	public Prop() {
		super();
	}

	public Prop(PropMap owner, String name, String label, String description, OpType type, PropCat category) {
		super();
		setName(name);
		this.opType = type;

		this.owner = owner;
		this.category = category;
		setLabel(label);
		setDescription(description);
	}

	public Prop(String name, OpType type) {
		assert name != null;
		setName(name);
		this.opType = type;
	}

	public Prop becomeGlobal() {
		global = true;
		return this;
	}

	/**
	 * Object.clone copies fields shallowly, so the copy shares its category with the original. The
	 * new name is the new owner's getOwner() value, then SEP, then the old name.
	 */
	public Prop copy(PropMap newOwner) {
		Prop newProp;
		try {
			newProp = (Prop) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
		newProp.setOwner(newOwner);
		newProp.setName(newOwner.getOwner() + Prop.SEP + getName());
		newProp.register();
		return newProp;
	}

	/**
	 * For "EPS" and code "Q1", the copy is named "EPS_Q1" and labelled shortLabel + " Q1". It
	 * keeps the original owner and registers there.
	 */
	public Prop copy(String newTimeCode, String newTimeLabel) {
		Prop newProp;
		try {
			newProp = (Prop) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
		newProp.setName(getName() + '_' + newTimeCode);
		newProp.setLabel(newProp.shortLabel + ' ' + newTimeCode);
		newProp.setTimeLabel(newTimeLabel);
		newProp.timeCode = newTimeCode.intern();
		newProp.frequency = frequency;
		if (replacedWith != null) {
			// A retired prop's replacement name gets the same suffix, so it points at the matching
			// time-coded replacement.
			newProp.replacedWith = newProp.replacedWith + '_' + newTimeCode;
		}
		newProp.register();
		return newProp;
	}

	public String getFormattedValue() {
		if (isThisOwner()) {
			return getLabel();
		} else {
			return owner.getName() + Prop.SEP + getLabel();
		}
	}

	public String getRootName() {
		if (isTimeCoded()) {
			// Removes the "_" plus time code suffix: "EPS_Q1" with code "Q1" is 6 - 3 = 3
			// characters long, giving "EPS".
			return getName().substring(0, getName().length() - (timeCode.length() + 1));
		}
		return getName();
	}

	public String getTimeLabel() {
		return timeLabel;
	}

	public String getToolTip() {
		StringBuilder accum = new StringBuilder();
		accum.append("<h4>");

		// The owner prefix is left off for global props, for props without an owner and for an
		// owner that reports isThis.
		if (!global && owner != null && !owner.isThis()) {
			accum.append(owner.getLabel() + Prop.SEP);
		}
		if (getTimeLabel() != null) {
			accum.append(shortLabel);
			if (getTimeLabel() != null) {
				accum.append(", " + getTimeLabel());
			}
		} else {
			accum.append(getLabel());
		}
		accum.append("</h4>");
		accum.append(getDescription());
		return Sizes.wrapInHtml(400, accum);
	}

	/** Used by trees to explain content */
	public String getTreeName() {
		if (shortLabel == null) {
			return getLabel();
		}
		return shortLabel;
	}

	public String getUnit() {
		return unit;
	}

	public String getUnitLabel() {
		return unitLabel;
	}

	public String getVarPrefix() {
		// Uses the category label when there is one, otherwise the prop's own label.
		// contains("and") matches anywhere, even inside a word.
		String varPrefix = category == null ? getLabel() : category.getLabel();
		if (varPrefix.contains("and")) {
			return StringUtil.substring(varPrefix, null, "and") + "_etc";
		} else {
			return varPrefix;
		}
	}

	public boolean isAAII() {
		return source != null && source.equals(AAII);
	}

	@Override
	public boolean isHidden() {
		return isRetired() || (HIDE_AAII && isAAII());
	}

	public boolean isImport() {
		return false;
	}

	/**
	 * A set unit label decides alone, and only "X%" and "X of 100" count. Without one, a label
	 * ending in " rank" in any case, such as "Industry Rank", counts as out of 100.
	 */
	public boolean isOutOf100() {
		if (unitLabel != null) {
			switch (unitLabel) {
			case "X%":
			case "X of 100":
				return true;
			default:
				break;
			}
		} else {
			return StringUtils.endsWithIgnoreCase(getLabel(), " rank");
		}
		return false;
	}

	public boolean isReplaced() {
		return replacedWith != null && !replacedWith.startsWith("#");
	}

	public boolean isRetired() {
		return replacedWith != null;
	}

	public boolean isThisOwner() {
		return owner == null || owner.isThis();
	}

	public boolean isTimeCoded() {
		return timeCode != null;
	}

	/**
	 * The owner must be non-null. A name clash only logs a warning, and owner.put still stores
	 * this prop.
	 */
	public void register() {
		Prop other = owner.allProps.get(getName());
		if (other != null) {
			if (other.isAAII() || isAAII() || source == null) {
				Log.warning("Why do we still have aaii prop " + other);

			} else {
				if (!PropLookupService.get().isAuto(other.getName())) {
					Log.warning("Why are we overwriting prop " + other.toPrettyString() + "? (source="
							+ other.source + ")" + " with " + this.toPrettyString() + source, "controlTree");
				}
			}
		}
		owner.put(this);
		if (category != null) {
			category.add(this);
		}
	}

	/**
	 * Adds an alias key straight into the allProps map, so the old name resolves to this prop.
	 */
	public void registerUsingOldName(String oldName) {
		owner.allProps.getMap().put(oldName, this);
	}

	/**
	 * opType is reset to numOp first, and only "T/F" and "Date" change it afterwards. unitLabel is
	 * kept for Ratio, Code, *, Date and unknown units.
	 */
	public void setMUnit(String rawUnit) {
		assert (rawUnit != null);
		rawUnit = rawUnit.trim();
		opType = OpType.numOp;
		switch (rawUnit) {
		case "%":
			unitLabel = "X%";
			unit = "1 to 100";
			break;
		case "$":
			unitLabel = "$X";
			unit = "dollars";
			break;

		case "T/F":
			unitLabel = "X?";
			unit = "True/False";
			opType = OpType.boolOp;
			break;

		case "Number Of Days":
			unitLabel = "X days";
			unit = "days";
			break;

		case "Ratio":
		case "Code":
		case "*":
			this.unit = rawUnit;
			break;

		case "Date":
			opType = OpType.dateOp;
			unit = "date";
			break;

		default:
			Log.warning(rawUnit + " not handled");
			this.unit = rawUnit;
			break;
		}
		assert (this.unit != null);
	}

	public void setTimeLabel(String timeLabel) {
		this.timeLabel = timeLabel;
	}

	public void setTreeName(String shortLabel) {
		this.shortLabel = shortLabel;
	}

	/**
	 * A null unit throws NullPointerException at the String switch, and unlisted units keep the
	 * previous unitLabel.
	 */
	public void setUnit(String unit) {
		this.unit = unit;
		switch (unit) {
		case "percent":
		case "percent to sales":
		case "percent of sales":
			unitLabel = "X%";
			break;

		case "dollars per share":
		case "dollars":
			unitLabel = "$X";
			break;

		case "millions of shares":
		case "shares in millions":
			unitLabel = "Xm";
			break;

		case "dollars in millions":
			unitLabel = "Xm";
			break;

		case "0-100, 100 being best":
			unitLabel = "X of 100";
			break;

		default:
			// other units leave the unit label unchanged
		}
	}

	/**
	 * The "<HTML>" prefix makes Swing render the text as HTML, which bolds a foreign owner's name.
	 */
	public String toHtml() {
		if (isThisOwner()) {
			return "<HTML>" + getLabel();
		} else {
			return "<HTML><b>" + owner.getName() + "</b>" + Prop.SEP + getLabel();
		}
	}

	@Override
	public void toPrettyString(String prefix, StringBuilder b) {
		b.append(getName() + Prop.SEP + opType + ", " + source);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	protected String getTypeSuffix() {
		return "Prop";
	}

	/**
	 * opType must already be set. Each prop goes into allProps and exactly one typed map, and any
	 * other opType throws.
	 */
	protected void setOwner(PropMap owner) {
		this.owner = owner;
		owner.allProps.put(this);
		assert (opType != null);

		switch (opType) {
		case boolOp:
			owner.boolProps.put(this);
			break;

		case numOp:
			owner.numProps.put(this);
			break;
		case dateOp:
			owner.dateProps.put(this);
			break;

		default:
			throw ExceptionUtil.throwUnsupported(opType);
		}
	}
}
