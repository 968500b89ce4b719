/*
 * The client's connection to the server: subclasses carry out the abstract get and put, and
 * getFlavor and isLocalHost classify the server from the text of its address. All record traffic
 * goes through one shared Yaml codec, which getYaml creates on first use. Dumping first turns
 * EyeData, EyeTable, arrays, enums and Namables into plain maps, lists and scalars. Loading parses
 * to plain objects and rebuilds EyeRecords and EyeTables from them. Each snakeyaml parse or dump
 * holds a lock on the codec's parser.
 */
package eye.service;

import eye.transfer.EyeData;
import eye.transfer.EyeRecord;
import eye.transfer.EyeTable;
import eye.util.Namable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * The client's line to the server. Records travel as YAML (see {@link Yaml}).
 */
public abstract class ConnectionService extends EyeService {

	public static enum Flavor {
		prod, testing, localhost
	}

	/**
	 * Shared by every thread and every ConnectionService; set only by getYaml.
	 */
	private static Yaml yaml;

	/** used when no subclass supplies an address */
	protected String address;

	public static String dumpYaml(Object data) {
		return getYaml().dump(data);
	}

	public static ConnectionService get() {
		return ServiceUtil.requireService(ConnectionService.class);
	}

	/**
	 * The method is synchronized, so two threads arriving first at the same time still build only
	 * one codec.
	 */
	public static synchronized Yaml getYaml() {
		if (yaml == null) {
			yaml = new Yaml();
		}
		return yaml;
	}

	public static EyeRecord loadYaml(String content) {
		return getYaml().loadRecord(content);
	}

	public abstract EyeRecord get(String path, Map<String, String> args);

	/** the server's base url, ending in a slash */
	public String getAddress() {
		return address;
	}

	public AuthService getAuthService() {
		return AuthService.get();
	}

	/**
	 * The localhost test runs before the "testing" test, so an address holding both words is
	 * localhost. A null address gives a null flavor, which makes isProd false.
	 */
	public Flavor getFlavor() {
		String address = getAddress();
		if (address == null) {
			return null;
		}
		if (isLocalHost()) {
			return Flavor.localhost;
		}
		if (address.contains("testing")) {
			return Flavor.testing;
		}
		return Flavor.prod;
	}

	public String getPassword() {
		return getAuthService().getPassword();
	}

	public String getUserName() {
		return getAuthService().getUserName();
	}

	public boolean isLocalHost() {
		String address = getAddress();
		// Both words are substring matches, so they count anywhere in the address, including its
		// path.
		return address != null && (address.contains("localhost") || address.contains("127.0.0.1"));
	}

	public boolean isProd() {
		return getFlavor() == Flavor.prod;
	}

	/**
	 * The record is turned into text by its own toYaml, then passed to the abstract string form.
	 */
	public EyeRecord put(String path, EyeRecord record, Map<String, String> args) {
		return put(path, record.toYaml(), args);
	}

	public abstract EyeRecord put(String path, String yaml, Map<String, String> args);

	@Override
	protected void init() {
	}

	/**
	 * The wire codec. A mapping is an EyeRecord; a mapping with
	 * <code>dataType: Table</code> is an EyeTable whose <code>data</code> block
	 * holds its rows as tab separated text (header line first) and whose
	 * <code>columnNames</code>, <code>columnTypes</code> and <code>useIndex</code>
	 * set up the table. <code>id</code> and keys ending in <code>.id</code> load
	 * as Long.
	 */
	public static class Yaml {
		private static final String DATA = "data";
		private static final String USE_INDEX = "useIndex";

		private final org.yaml.snakeyaml.Yaml parser;

		public Yaml() {
			LoaderOptions loading = new LoaderOptions();
			// Lifts snakeyaml's cap on document size to the int maximum, so large table data can
			// load.
			loading.setCodePointLimit(Integer.MAX_VALUE);
			loading.setMaxAliasesForCollections(1000);
			DumperOptions dumping = new DumperOptions();
			// Block style, unlimited width and no line splitting keep each scalar on one line
			// instead of folding long tab separated rows.
			dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
			dumping.setWidth(Integer.MAX_VALUE);
			dumping.setAllowUnicode(true);
			dumping.setSplitLines(false);
			// SafeConstructor builds only standard maps, lists and scalars, so fromPlain only has
			// to handle those.
			parser = new org.yaml.snakeyaml.Yaml(new SafeConstructor(loading), new BlockRepresenter(dumping), dumping,
					loading);
		}

		public String dump(Object data) {
			// The conversion to plain objects runs outside the lock; only the snakeyaml call holds
			// it.
			Object plain = toPlain(data);
			// one snakeyaml instance serves every thread, and it is not thread-safe
			synchronized (parser) {
				return parser.dump(plain);
			}
		}

		public String dumpData(EyeData data) {
			return dump(data);
		}

		public String dumpRecord(EyeRecord record) {
			return dump(record);
		}

		public EyeData loadData(String content) {
			return loadRecord(content);
		}

		public EyeRecord loadRecord(String content) {
			if (content == null || content.trim().isEmpty()) {
				return new EyeRecord();
			}
			Object raw;
			synchronized (parser) {
				raw = parser.load(content);
			}
			// A document with only comments, or a bare null, parses to null and also yields an
			// empty record.
			if (raw == null) {
				return new EyeRecord();
			}
			// A list or scalar at the top level is rejected.
			if (!(raw instanceof Map)) {
				throw new IllegalStateException("Expected a mapping but got " + raw);
			}
			Object data = fromPlain(raw);
			if (data instanceof EyeRecord) {
				return (EyeRecord) data;
			}
			// a table at the top level: keep its contents as a record
			EyeRecord record = new EyeRecord();
			record.add((EyeTable) data);
			return record;
		}

		protected Object fromPlain(Object raw) {
			if (raw instanceof Map) {
				Map<Object, Object> map = (Map<Object, Object>) raw;
				// The dataType marker is checked before any entry is read, so a mapping marked
				// Table never becomes an EyeRecord.
				if ("Table".equals(map.get(EyeData.DATA_TYPE))) {
					return toTable(map);
				}
				EyeRecord record = new EyeRecord();
				for (Map.Entry<Object, Object> e : map.entrySet()) {
					// Keys are turned into strings, so a numeric key 1 is stored as "1".
					String key = String.valueOf(e.getKey());
					record.set(key, fromValue(key, e.getValue()));
				}
				return record;
			} else if (raw instanceof List) {
				ArrayList<Object> list = new ArrayList<>();
				for (Object o : (List<?>) raw) {
					list.add(fromPlain(o));
				}
				return list;
			}
			return raw;
		}

		/**
		 * EyeTable is tested before EyeData, so a table gets the table form with its columns and
		 * data.
		 */
		protected Object toPlain(Object value) {
			if (value instanceof EyeTable) {
				return tableToPlain((EyeTable) value);
			} else if (value instanceof EyeData) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, Object> e : ((EyeData) value).getEntries()) {
					map.put(e.getKey(), toPlain(e.getValue()));
				}
				return map;
			} else if (value instanceof Map) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
				}
				return map;
			} else if (value instanceof List) {
				ArrayList<Object> list = new ArrayList<>();
				for (Object o : (List<?>) value) {
					list.add(toPlain(o));
				}
				return list;
			} else if (value instanceof Object[]) {
				return toPlain(Arrays.asList((Object[]) value));
			} else if (value instanceof double[]) {
				ArrayList<Object> list = new ArrayList<>();
				for (double d : (double[]) value) {
					list.add(d);
				}
				return list;
			} else if (value instanceof int[]) {
				ArrayList<Object> list = new ArrayList<>();
				for (int d : (int[]) value) {
					list.add(d);
				}
				return list;
			} else if (value instanceof Enum) {
				return ((Enum<?>) value).name();
			} else if (value instanceof Float) {
				return ((Float) value).doubleValue();
			} else if (value instanceof String || value instanceof Number || value instanceof Boolean
					|| value instanceof Date || value == null) {
				return value;
			} else if (value instanceof Namable) {
				// A Namable is written as its name alone, not its fields.
				return ((Namable) value).getName();
			}
			return value.toString();
		}

		private Object fromValue(String key, Object value) {
			// snakeyaml loads small whole numbers as Integer, so id keys are widened, e.g. "id:
			// 42" gives 42L and "owner.id: 7" gives 7L. Values already loaded as Long pass through
			// unchanged.
			if (value instanceof Integer && (key.equals(EyeData.ID) || key.endsWith(".id"))) {
				return ((Integer) value).longValue();
			}
			return fromPlain(value);
		}

		private LinkedHashMap<String, Object> tableToPlain(EyeTable table) {
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			// This marker is what fromPlain checks to rebuild a table.
			map.put(EyeData.DATA_TYPE, "Table");
			for (Map.Entry<String, Object> e : table.getEntries()) {
				map.put(e.getKey(), toPlain(e.getValue()));
			}
			map.put(EyeTable.COLUMN_NAMES, new ArrayList<>(table.getColumnNames()));
			// Column types are computed only when the table has columns but no raw text yet.
			if (table.rawData == null && table.getColumnCount() > 0) {
				table.ensureColumnTypes();
			}
			if (table.getColumnTypes() != null) {
				ArrayList<String> types = new ArrayList<>();
				for (Object type : table.getColumnTypes()) {
					types.add(String.valueOf(type));
				}
				map.put(EyeTable.COLUMN_TYPES, types);
			}
			map.put(USE_INDEX, table.useIndex);
			// The data block is written last, as the tab separated text from ensureRawData.
			map.put(DATA, table.ensureRawData());
			return map;
		}

		private EyeTable toTable(Map<Object, Object> map) {
			EyeTable table = new EyeTable();
			List<?> names = (List<?>) map.get(EyeTable.COLUMN_NAMES);
			List<?> types = (List<?>) map.get(EyeTable.COLUMN_TYPES);
			Object data = map.get(DATA);
			String rawData = data == null ? null : data.toString();
			ArrayList<String> columnNames = new ArrayList<>();
			if (names != null) {
				for (Object name : names) {
					columnNames.add(String.valueOf(name));
				}
			} else if (rawData != null) {
				// the header line names the columns
				for (String line : rawData.split("\n")) {
					// The header is the first line whose trimmed length is at least 3, so blank
					// lines before it are skipped. In "\nA\tB\n1\t2" the empty first line is
					// skipped and the columns are A and B. Carriage returns are dropped, so CRLF
					// data splits cleanly.
					if (line.trim().length() >= 3) {
						columnNames.addAll(Arrays.asList(line.replace("\r", "").split("\t")));
						break;
					}
				}
			}
			table.setColumnNames(columnNames);
			if (types != null) {
				// Types that were sent are used as they are. Otherwise they are inferred, but only
				// when column names are known.
				table.setColumnTypes(new ArrayList<Object>(types));
			} else if (!columnNames.isEmpty()) {
				table.inferColumnTypes();
			}
			// A missing or non-true useIndex loads as false.
			table.useIndex = Boolean.TRUE.equals(map.get(USE_INDEX));
			for (Map.Entry<Object, Object> e : map.entrySet()) {
				String key = String.valueOf(e.getKey());
				// Only these four keys are skipped. Every other key, the dataType marker included,
				// is kept as a field of the table.
				if (key.equals(EyeTable.COLUMN_NAMES) || key.equals(EyeTable.COLUMN_TYPES) || key.equals(DATA)
						|| key.equals(USE_INDEX)) {
					continue;
				}
				table.set(key, fromValue(key, e.getValue()));
			}
			// The rows are kept as raw text and set last.
			table.rawData = rawData;
			return table;
		}
	}

	/** writes multi-line strings (such as table data) as literal blocks */
	private static class BlockRepresenter extends Representer {
		BlockRepresenter(DumperOptions options) {
			super(options);
		}

		@Override
		protected Node representScalar(Tag tag, String value, DumperOptions.ScalarStyle style) {
			// Only plain-style multi-line strings are switched to a literal "|" block, so table
			// data keeps its line breaks. Quoted styles and single-line strings are left as they
			// are.
			if (Tag.STR.equals(tag) && value.indexOf('\n') >= 0 && style == DumperOptions.ScalarStyle.PLAIN) {
				style = DumperOptions.ScalarStyle.LITERAL;
			}
			return super.representScalar(tag, value, style);
		}
	}
}
