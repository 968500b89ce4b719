/*
 * Keeps field values in the inherited contents map and moves them between that map and a Modelable
 * model or YAML text. Records come from YAML through the load methods, which parse with
 * ConnectionService, and toYaml dumps them back the same way. Each bind method picks its direction
 * from the public updateModel flag, so that flag must be set before binding: true pushes record
 * values into the model, false reads model fields into the record. Equality and hashing look only
 * at contents, and the id key is always held as a Long.
 */
package eye.transfer;

import eye.service.ConnectionService;
import eye.util.FileUtil;
import eye.util.InputStreamUtil;
import eye.util.Modelable;
import eye.util.Namable;
import eye.util.charactoristic.Lambda;
import eye.util.logging.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A representation of a collection of fields and their values.
 */
public class EyeRecord extends EyeData {
	/**
	 * Direction switch for bind, bindYaml, maybeBind and renameForBind; isClientTarget reports the
	 * opposite value.
	 */
	transient public boolean updateModel;
	transient public String source;

	public EyeRecord() {
	}

	/**
	 * Each datum is stored under its own name through add, so datums sharing a name land on the
	 * same key.
	 */
	public EyeRecord(EyeData... datums) {
		for (EyeData datum : datums) {
			add(datum);
		}
		// A single named datum also names the wrapper, so a datum named "prices" yields a record
		// named "prices-wrapper".
		if (datums.length == 1 && datums[0].getName() != null) {
			setName(datums[0].getName() + "-wrapper");
		}
	}

	public EyeRecord(Modelable model) {
		setModel(model);
	}

	public EyeRecord(String name) {
		setName(name);
	}

	public static EyeRecord load(File file) {
		String content = FileUtil.load(file);
		return load(content);
	}

	// searches for string resource @ directory where caller is and load data
	public static EyeRecord load(Object source, String fileName) {
		// The lookup uses the runtime class of source, so a subclass instance resolves the file
		// against that subclass.
		Class clazz = source.getClass();
		String content = InputStreamUtil.loadResource(clazz, fileName);
		return load(content);
	}

	public static EyeRecord load(String content) {
		return ConnectionService.loadYaml(content);
	}

	public static EyeRecord load(String rootname, String content) {
		// The whole parsed record is nested under one key, so rootname "config" gives a root with
		// the single entry config mapped to the parsed data.
		EyeRecord root = new EyeRecord();
		root.set(rootname, ConnectionService.loadYaml(content));
		return root;
	}

	public static EyeRecord wrap(String string) {
		EyeRecord record = new EyeRecord();
		// Stored under "result" so that singleResult on this one-entry record returns the string.
		record.set("result", string);
		return record;
	}

	/**
	 * Unchecked exceptions come back unchanged and checked ones are wrapped, so callers can write
	 * "throw wrap(e)"; an Error is thrown here and never returned.
	 */
	public static RuntimeException wrap(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e; // can't move on
		}
		return new RuntimeException(e);
	}

	@Override
	public void add(Namable named) {
		// Null is ignored; the item's name is the key, and its presence is checked only when
		// assertions are enabled.
		if (named != null) {
			assert named.getName() != null;
			set(named.getName(), named);
		}
	}

	public void addAll(EyeData r) {
		// Map.putAll overwrites keys already present, including with null values; addAllNonNull
		// below skips nulls so existing entries survive.
		contents.putAll(r.contents);
	}

	public void addAllNonNull(EyeData r) {
		for (Map.Entry<String, Object> entry : r.contents.entrySet()) {
			if (entry.getValue() != null) {
				contents.put(entry.getKey(), entry.getValue());
			}
		}
	}

	// handles binding for field and record names that are the same
	public final void bind(Modelable vodel, String fieldName) {
		bind(vodel, fieldName, fieldName);
	}
	
	public void bind(Modelable model, String fieldName, String recordName) {
		if (updateModel) {
			Object value = require(recordName);
			try {
				model.set(fieldName, value);
			} catch (Throwable e) {
				// On any failure the record is saved as YAML through Log.save, and the
				// IllegalStateException names that saved file.
				String file = Log.save("watchlist-bind-fail", toYaml(),
						"data");
				throw new IllegalStateException(model
						+ " could not set " + recordName
						+ " as field " + fieldName
						+ ". Record saved under " + file);
			}
		} else {
			Object value = model.get(fieldName);
			// A null model field leaves any existing record value in place.
			if (value != null) {
				set(recordName, value);
			}
		}
	}
	
	// handles binding for field and record names that are the same
	public final void bindYaml(Modelable model, String fieldName) {
		bindYaml(model, fieldName, fieldName);
	}

	// assume field contains a yaml string we need to parse to a data object
	// before setting it and later we need to dump the object out as yaml
	public void bindYaml(Modelable model, String fieldName, String recordName) {
		if (updateModel) {
			// In this direction the record value must be an EyeData; it is dumped to YAML text
			// before being set on the model field.
			EyeData value  = (EyeData) require(recordName);
			model.set(fieldName, value.toYaml());
		} else {
			String value = (String) model.get(fieldName);
			EyeData parsed = ConnectionService.getYaml().loadData(value);
			set(recordName, parsed);
		}
	}

	
	public void clearIds() {
		setId(null);
		// Matching keys are collected first and removed afterwards, so contents is not changed
		// while getKeys is being iterated.
		List<String> removeMe = new ArrayList();
		for (String key : getKeys()) {
			if (key.endsWith(".id")) {
				removeMe.add(key);
			}
		}
		for (String key : removeMe) {
			remove(key);
		}
	}

	public EyeRecord copy() {
		try {
			return (EyeRecord) clone();
		} catch (CloneNotSupportedException e) {
			// CloneNotSupportedException is checked, so it goes through wrap and surfaces as an
			// unchecked exception.
			throw wrap(e);
		}
	}

	@Override
	public boolean equals(Object x) {
		if (!(x instanceof EyeRecord)) {
			return false;
		}

		EyeData r = (EyeData) x;
		// Any EyeRecord with an equal contents map is equal; hashCode below also uses contents,
		// which keeps the two consistent.
		return r.contents.equals(contents);
	}

	public <T> List<T> findAll(final String key, final Class<T> clazz) {
		final ArrayList accum = new ArrayList();
		Lambda<EyeData> lambda = new Lambda<EyeData>() {
			@Override
			public boolean test(EyeData arg) {
				// The lambda is handed to apply and collects each non-null value under key; it
				// always returns true, and the type check runs only under assertions.
				T result = (T) arg.get(key);
				if (result != null) {
					assert clazz.isAssignableFrom(result.getClass()) : clazz
							.getSimpleName()
							+ " is not a supertype of "
							+ result.getClass().getSimpleName();
					accum.add(result);
				}
				return true;
			}
		};
		apply(lambda);
		return accum;
	}

	@Override
	public String getDescription() {
		return getString("description");
	}

	// the "id" field if present
	final public Long getId() {
		return (Long) get("id");
	}

	@Override
	public int hashCode() {
		return contents.hashCode();
	}

	public boolean isClientTarget() {
		return !updateModel;
	}

	public boolean isData(String key) {
		// Interning lets the != tests against string literals compare values; dataType, name, id
		// and any dotted key such as "owner.id" count as non-data.
		key = key.intern();
		return key != "dataType" && key != "name" && key != "id"
				&& !key.contains(".");
	}

	public boolean isRef(String name) {
		return name.contains(".");
	}

	public Iterator<Map.Entry<String, Object>> iterator() {
		return contents.entrySet().iterator();
	}

	// handles binding for field and record names that are the same
	public final void maybeBind(Modelable vodel, String fieldName) {
		maybeBind(vodel, fieldName, fieldName);
	}
	
	public void maybeBind(Modelable model, String fieldName, String recordName) {
		if (updateModel) {
			// Unlike bind, a missing or null value is skipped in both directions rather than
			// required.
			Object recordObj = get(recordName);
			if (recordObj != null) {
				model.set(fieldName, recordObj);
			}
		} else {
			Object fieldObj = model.get(fieldName);
			if (fieldObj != null) {
				set(recordName, fieldObj);
			}
		}
	}

	public <X> X remove(String key) {
		return (X) contents.remove(key);
	}

	// rename oldKeyName with newKeyName, but make sure the field is present
	public void rename(String oldKeyName, String newKeyName) {
		// The value is read before removal and then stored under the new key; require runs first,
		// so the rename depends on the old key being present.
		Object value = require(oldKeyName);
		remove(oldKeyName);
		set(newKeyName, value);
	}

	public void renameAll(final String oldKeyName, final String newKeyName) {
		Lambda<EyeData> lambda = new Lambda<EyeData>() {
			@Override
			public boolean test(EyeData arg) {
				// Removal goes straight to arg.contents, and only non-null values are moved to the
				// new key.
				Object value = arg.get(oldKeyName);
				if (value != null) {
					arg.contents.remove(oldKeyName);
					arg.set(newKeyName, value);
				}
				return true;
			}
		};
		apply(lambda);
	}

	public void renameForBind(String fieldName, String recordName) {
		// Renames keys to match the direction bind is about to use: field name to record name when
		// reading from the model, and the reverse when updating it.
		if (!updateModel) {
			rename(fieldName, recordName);
		} else {
			rename(recordName, fieldName);
		}
	}

	public boolean requireBoolean(String key) {
		return (Boolean) require(key);
	}

	// store id as a Long
	public void setId(Number val) {
		// Null or zero clears the id; a Long is stored as is; any other Number is cast to Integer
		// and widened, so Integer 7 is stored as 7L.
		if (val == null || val.intValue() == 0) {
			remove("id");
		} else if (val instanceof Long) {
			set("id", val);
		} else {
			int raw = (Integer) val;
			set("id", (long) raw);
		}
	}

	public void setModel(Modelable model) {
		// An id of 0 and a null name or label are skipped, so existing values in the record are
		// kept.
		if (model.getId() != 0) {
			setId(model.getId());	
		}
		if (model.getName() != null) {
			setName(model.getName());
		}
		if (model.getLabel() != null) {
			setLabel(model.getLabel());
		}
	}

	// set what we need to reference the record
	public void setRecord(EyeRecord record) {
		// Copies only the id, and only when it is non-null and non-zero.
		Long id = record.getId();
		if (id != null && id.intValue() != 0) {
			setId(id);
		}
	}

	public <W> W singleResult() {
		// Holds unless there is exactly one entry; for example, wrap("ok").singleResult() returns
		// "ok".
		if (contents.size() != 1) {
			throw new IllegalStateException(
					"This record should have a single field. Instead we have:"
							+ contents);
		}
		return (W) contents.values().iterator().next();
	}

	public void toJson() {
	}

	@Override
	public String toString() {
		return toPrettyString();
	}

	@Override
	public String toYaml() {
		// The inverse of load(String): both go through ConnectionService.
		return ConnectionService.dumpYaml(this);
	}
}
