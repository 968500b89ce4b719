/*
 * Identifies a stored record by id, label, name, description and EyeType, and can also carry the
 * record's data itself. A ref is built from a record, a page, a type or raw strings, or filled in
 * later key by key through put. Equality rests only on recordData and recordId, and hashCode on
 * recordId, so refs with the same id and data match even if their labels differ. toHandle and
 * toString give a readable label[id] form, and inferOpType guesses from a label whether a formula
 * yields a boolean or a number.
 */
package eye.page.stock;

import eye.prop.OpType;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.util.ExceptionUtil;
import eye.util.NamedObject;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.vodel.term.TermVodel;

public class EyeRef extends NamedObject implements Cloneable {

	/**
	 * The label is trimmed and lower-cased before the prefix test. For example, "  High volume "
	 * becomes "high volume" and is checked against the prefixes, while "Over 50?" ends with "?"
	 * and so is a boolean op. A null label throws on trim.
	 */
	public static OpType inferOpType(String formulaLabel) {
		formulaLabel = formulaLabel.trim();
		if (StringUtil.startsWith(
				formulaLabel.toLowerCase(),
				"is,high,low,rebalance,not,has"
						.split(","))
				|| formulaLabel.endsWith("?")) {
			return OpType.boolOp;
		} else
			return OpType.numOp;
	}

	public EyeRecord recordData;

	public Long recordId;

	public String recordLabel;
	public String recordDescription;
	public String recordName;

	public String recordAccount;

	public EyeType recordType;
	public boolean hasVars;

	public EyeRef(EyeRecord record, EyeType type) {
		recordLabel = record.getLabel();
		recordId = record.getId();
		recordName = record.getName();
		recordType = type;
	}

	public EyeRef(EyeType typeAndName) {
		this(typeAndName.name(), typeAndName.name());
	}

	public EyeRef(EyeType type, String name) {
		this(type.name(), name);
	}

	public EyeRef(HasAccountPage page) {
		setRecordId(page.getRecordId());
		recordDescription = page.summary.description.getValue();
		recordLabel = page.getLabel();
		recordType = page.getRecordType();
	}

	public EyeRef(String typeAndName) {
		this(typeAndName, typeAndName);
	}

	public EyeRef(String name, Long id, String label, String description) {
		set(name, label, description);
		setRecordId(id);
	}

	/**
	 * The type string must name an EyeType constant, because EyeType.valueOf rejects anything
	 * else.
	 */
	public EyeRef(String type, String name) {
		recordType = EyeType.valueOf(type);
	}

	/**
	 * A CloneNotSupportedException is turned into the unchecked exception that ExceptionUtil.wrap
	 * returns, so callers need no try block.
	 */
	public EyeRef copy() {
		try {
			return (EyeRef) clone();
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof EyeRef)) {
			return false;
		}
		EyeRef otherRef = (EyeRef) other;
		boolean checkData = ObjectUtil.equals(recordData, otherRef.recordData);
		if (!checkData) {
			return false;
		}
		if (!ObjectUtil.equals(recordId, otherRef.recordId)) {
			return false;
		}
		return true;
	}

	@Override
	public String getLabel() {
		return recordLabel;
	}

	/**
	 * When hasVars is set, the raw description still holds variable terms and is rendered through
	 * TermVodel.getLabel.
	 */
	public String getPrettyDescription() {
		if (hasVars) {
			return TermVodel.getLabel(recordDescription);
		} else {
			return recordDescription;
		}
	}

	public Long getRecordId() {
		return recordId;
	}

	/**
	 * Falls back to super.hashCode while no id is set. Once an id is set, refs with the same id
	 * land in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		if (recordId == null) {
			return super.hashCode();
		}
		return recordId.intValue();
	}

	public OpType inferOpType() {
		return inferOpType(getLabel());
	}

	public boolean isEmpty() {
		return recordId == null && recordLabel == null;
	}

	/**
	 * A keyed setter: label, name and description take value.toString(), so a null value throws.
	 * An id must be a Number, data must be an EyeRecord, and any other key throws
	 * IllegalStateException.
	 */
	public void put(String key, Object value) {
		if (key.equals("label")) {
			recordLabel = value.toString();
		} else if (key.equals("name")) {
			recordName = value.toString();
			assert !recordName.contains("<");
		} else if (key.equals("id")) {
			setRecordId(((Number) value).longValue());
		} else if (key.equals("description")) {
			recordDescription = value.toString();
		} else if (key.equals("data")) {
			recordData = (EyeRecord) value;
		} else {
			throw new IllegalStateException(key + " not supported for refs");
		}
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	/**
	 * For example, label "Momentum" with id 42 gives "Momentum[42]", while no label and no id
	 * gives "unknown".
	 */
	@Override
	public String toHandle() {
		String handle = recordLabel == null ? "unknown" : recordLabel;
		if (recordId != null) {
			handle += "[" + recordId + "]";
		}
		return handle;
	}

	@Override
	public String toString() {
		return toHandle();
	}

	@Override
	protected String getTypeSuffix() {
		return "Ref";
	}

	private void set(String name, String label) {
		recordName = name;
		recordLabel = label;
	}

	private void set(String name, String label, String description) {
		set(name, label);
		recordDescription = description;
	}

}
