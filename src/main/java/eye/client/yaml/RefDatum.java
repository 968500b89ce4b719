package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.page.stock.RefVodel;
import eye.transfer.EyeData;
import eye.transfer.EyeRecord;

/**
 * A reference to a saved record: it travels as a mapping of id, name, label
 * and description (a bare number is an id).
 */
public class RefDatum extends WidgetDatum<RefVodel, Object> {

	public static EyeRef toRef(Object data) {
		if (data == null) {
			return null;
		}
		// A bare number is an id; the reference is built by NavService.
		if (data instanceof Number) {
			return NavService.get().ensureRef(((Number) data).longValue());
		}
		// Anything else must be EyeData, otherwise the cast throws.
		EyeData record = (EyeData) data;
		EyeRef ref = new EyeRef(record.getName(), record.getLong(EyeData.ID), record.getLabel(),
				record.getDescription());
		// Nested data is kept only when both the record and its entry are EyeRecords.
		if (record instanceof EyeRecord && record.get("data") instanceof EyeRecord) {
			ref.recordData = record.get("data");
		}
		return ref;
	}

	public static EyeData toData(EyeRef ref) {
		if (ref == null) {
			return null;
		}
		EyeRecord record = new EyeRecord();
		record.setId(ref.recordId);
		record.setName(ref.recordName);
		record.setLabel(ref.recordLabel);
		// Only id, name, label and description go back; recordData is not sent.
		if (ref.recordDescription != null) {
			record.setDescription(ref.recordDescription);
		}
		return record;
	}

	@Override
	public void load(RefVodel vodel, Object data) {
		vodel.setValue(toRef(data), false);
	}

	@Override
	protected void save(RefVodel vodel, EyeData parent) {
		parent.set(vodel.getName(), toData(vodel.getValue()));
	}
}
