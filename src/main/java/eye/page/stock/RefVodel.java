package eye.page.stock;

import eye.transfer.EyeType;
import eye.util.UserException;
import eye.vodel.FieldVodel;

/**
 * A reference to a saved record (trading model, tear sheet, watchlist...).
 */
public class RefVodel extends FieldVodel<EyeRef> {

	/** the kind of record referenced */
	public final EyeType recordType;

	public RefVodel(EyeType recordType) {
		this.recordType = recordType;
	}

	public RefVodel(String name, EyeType recordType) {
		this(recordType);
		setName(name);
	}

	/** refers to the record of the given page */
	public void copyFrom(HasAccountPage page) {
		setValue(new EyeRef(page), false);
	}

	public void copyFrom(RefVodel other) {
		EyeRef ref = other.getValue();
		setValue(ref == null ? null : ref.copy(), false);
	}

	public String getRecordDescription() {
		EyeRef ref = getValue();
		return ref == null ? null : ref.recordDescription;
	}

	public Long getRecordId() {
		EyeRef ref = getValue();
		return ref == null ? null : ref.getRecordId();
	}

	public String getRecordName() {
		EyeRef ref = getValue();
		if (ref == null) {
			return null;
		}
		return ref.recordName != null ? ref.recordName : ref.recordLabel;
	}

	/** the text is the id or the name of the record */
	@Override
	public void populate(String toParse) {
		if (toParse == null || toParse.trim().isEmpty()) {
			setValue(null, true);
		} else if (toParse.trim().matches("\\d+")) {
			setValue(NavService.get().ensureRef(Long.valueOf(toParse.trim()), recordType), true);
		} else {
			LoadTreeVodel.LoadNode node = NavService.get().getLoadNode(toParse.trim(), recordType);
			if (node == null) {
				throw new UserException("Cannot find " + toParse, true);
			}
			setValue(node.createRef(), true);
		}
	}

	public boolean isEmpty() {
		EyeRef ref = getValue();
		return ref == null || (ref.isEmpty() && ref.recordData == null);
	}
}
