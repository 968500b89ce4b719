/*
 * Holds an ordered map of string keys to values, where values may themselves be EyeData nodes or
 * lists of them, forming a tree. Typed getters read and convert single entries, each with its own
 * null and default rules, while set turns Modelable values into their ids and can drop nulls.
 * apply walks the tree depth-first through child nodes and through nodes placed directly in lists,
 * and getAll and replaceAll are built on it. clone copies the tree deeply, except that EyeTable
 * values stay shared.
 */
package eye.transfer;

import eye.service.ConnectionService;
import eye.util.Modelable;
import eye.util.Namable;
import eye.util.NamedObject;
import eye.util.NumberUtil;
import eye.util.ObjectUtil;
import eye.util.PrettyPrintable;
import eye.util.StringUtil;
import eye.util.charactoristic.Lambda;
import eye.util.collection.ListUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomUtils;

/*
    Flexible tree structure of key-data pairs that can be expanded as needed by
    a client application.
*/
public class EyeData implements
        Namable, PrettyPrintable, Cloneable {

    public static final String NAME = "name";
    public static final String LABEL = "label";

    public static final String DATA_TYPE = "dataType";
    public static final String ID = "id";
    public static final String DESCRIPTION = "description";
    /**
     * A full match is required, so 120 passes and 12a fails.
     */
    private static Pattern ID_FORMAT = Pattern.compile("[0-9]+");
    public static String TRADING_MODEL_ID = "tradingModel.id";
    public static String TRADING_MODEL_NAME = "tradingModel.name";
    public static String WATCHLIST_ID = "watchlist.id";
    public static String WATCHLIST_NAME = "watchlist.name";
    /**
     * Created lazily and shared by every instance until clear resets it.
     */
    private static String INSTANCE_ID;

    /**
     * Insertion order is kept, so first, getFirstValue and pretty printing follow the order in
     * which keys were first set.
     */
    public LinkedHashMap<String, Object> contents;

    /* When false, setting a null value removes the key instead of storing it. */
    public transient boolean includeNull = true;

    public EyeData() {
        contents = new LinkedHashMap();
    }

    /**
     * Uses the given map itself, so later changes through either reference are seen by both.
     */
    public EyeData(LinkedHashMap<String, Object> contents) {
        this.contents = contents;
    }

    public EyeData(String name) {
        this();
        setName(name);
    }

    public static void clear() {
        INSTANCE_ID = null;
    }

    /**
     * The first call picks a random number from 0 up to but not including 10000000000 and keeps
     * its decimal text; later calls return the same text until clear.
     */
    public static String getInstanceId() {
        if (INSTANCE_ID == null)
            INSTANCE_ID = RandomUtils.nextLong(0, 10000000000L) + "";
        return INSTANCE_ID;
    }

    public static boolean isId(String value) {
        return ID_FORMAT.matcher(value).matches();
    }

    /**
     * Stores the object under its own name; set then replaces a Modelable with its id.
     */
    public void add(Namable n) {
        assert n.getName() != null;
        set(n.getName(), n);
    }

    /**
     * Copies this record's warning and info messages into other, placing other's existing text
     * first with an HTML break between. For example, other holding a and this holding b gives a,
     * newline, two br tags, newline, b. A message absent here leaves other's untouched.
     */
    public void addUserMessagesTo(EyeData other) {
        String warn = this.get("user-warning-message");
        String check = this.get("user-info-message");
        String warnOther = other.get("user-warning-message");
        String checkOther = other.get("user-info-message");

        if (warn != null) {
            if (warnOther != null) {
                warn = warnOther + "\n<br><br>\n" + warn;
            }
            other.set("user-warning-message", warn);
        }

        if (check != null) {
            if (checkOther != null) {
                check = checkOther + "\n<br><br>\n" + check;
            }
            other.set("user-info-message", check);
        }
    }

    /*
     *  Convenience method to help  Lambda.apply( EyeData x ) { }  to get applied everywhere without
     *  special code.
     */
    public void apply(final Lambda<EyeData> lambda) {
        // The lambda sees each node before its children. Returning false skips the whole subtree
        // below that node, while the rest of the tree is still visited.
        boolean applied = lambda.apply(this);
        if (applied == false) {
            return;
        }

        // Only lists directly under a key are searched. EyeData inside a list nested in another
        // list, or inside a map, is not visited.
        for (Object child : contents.values()) {
            if (child instanceof EyeData) {
                ((EyeData) child).apply(lambda);
            } else if (child instanceof List) {
                for (Object grandChild : (List<?>) child) {
                    if (grandChild instanceof EyeData) {
                        ((EyeData) grandChild).apply(lambda);
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the earliest inserted key; on an empty map the iterator throws
     * NoSuchElementException.
     */
    public <X> X first() {
        return (X) contents.values().iterator().next();
    }

    public <W> W get(String key) {
        return (W) contents.get(key);
    }

    /**
     * The cast to Boolean is unchecked, so a stored value of another type fails with
     * ClassCastException here.
     */
    public boolean get(String name, boolean defaultValue) {
        Boolean arg = get(name); // generics here
        if (arg == null) return defaultValue;
        return arg;
    }

    /**
     * Strings are parsed through NumberUtil, and blank ones give the default. Numbers are
     * truncated to int, and a stored zero also yields the default, so get of n with default 5
     * returns 5 when n holds 0. Any other type throws.
     */
    public int get(String name, int defaultValue) {
        Object arg = get(name);
        if (arg == null)
            return defaultValue;
        else if (arg instanceof String) {
            String text = (String) arg;
            if (StringUtil.isEmpty(text))
                return defaultValue;
            return NumberUtil.toInteger(arg);

        } else if (arg instanceof Number) {
            int value = ((Number) arg).intValue();
            if (value == 0)
                return defaultValue;
            return value;
        } else
            throw new IllegalStateException(arg + " is not a valid " + name);

    }

    /**
     * Unlike the int overload, a stored zero comes back as zero; conversion is left to
     * NumberUtil.toLong.
     */
    public long get(String name, long defaultValue) {
        Object arg = get(name);
        if (arg == null) return defaultValue;
        return NumberUtil.toLong(arg);
    }

    /**
     * Collects this node first, then every node that apply reaches. The identity check keeps this
     * node from being added a second time, since apply calls the lambda on it too.
     */
    public ArrayList<EyeData> getAll() {
        final ArrayList<EyeData> data = new ArrayList();
        data.add(this);
        this.apply(new Lambda<EyeData>() {
            @Override
            public boolean apply(EyeData arg) {
                if (arg != data.get(0))
                    data.add(arg);
                return true;
            }
        });
        return data;
    }

    public boolean getBoolean(String key) {
        Boolean b = get(key);
        return b != null && b;
    }

    public final String getDataType() {
        return get(DATA_TYPE);
    }

    public String getDescription() {
        return get(DESCRIPTION);
    }

    public double getDouble(String name, double defaultValue) {
        Number num = get(name);
        if (num == null) return defaultValue;
        return num.doubleValue();
    }

    public Iterable<Map.Entry<String, Object>> getEntries() {
        return contents.entrySet();
    }

    public <X> X getFirstValue() {
        return (X) contents.values().iterator().next();
    }

    public int getInt(String name, int defaultValue) {
        Integer intVal = get(name);
        if (intVal == null) return defaultValue;
        return intVal;
    }

    public Collection<String> getKeys() {
        return contents.keySet();
    }

    public String getLabel() {
        return get(LABEL);
    }

    /**
     * Accepts a decimal string or any Number and returns null only when the key is unbound or
     * bound to null; any other type fails the Number cast.
     */
    public Long getLong(String key) {
        Object value = get(key);
        if (value instanceof String)
            return Long.parseLong((String) value);
        else if (value == null)
            return null;
        else
            return ((Number) value).longValue();
    }

    public String getName() {
        return get(NAME);
    }

    public String getString(String key) {
        return (String) get(key);
    }

    public String getUserMessage() {
        String check = get("user-warning-message");
        if (check == null)
            check = get("user-info-message");
        return check;
    }

    public <X> Collection<X> getValues() {
        return (Collection<X>) contents.values();
    }

    /**
     * Keys equal to original are renamed to replacement, which must then be a String. Values and
     * list elements equal to original are swapped out, in this node and every node that apply
     * reaches.
     */
    public void replaceAll(final Object original, final Object replacement) {
        replaceInContents(original, replacement);
        apply(new Lambda<EyeData>() {
            @Override
            public boolean apply(EyeData target) {
                target.replaceInContents(original, replacement);
                return true;
            }
        });
    }

    /**
     * Unlike get, this tells a missing key from one bound to null: only a missing key throws, and
     * the message lists the keys present.
     */
    public <W> W require(String key) {
        Object f = contents.get(key);
        if (f == null && !contents.containsKey(key))
            throw new IllegalStateException("Key " + key + " is not bound to a record. Records keys are " + contents.keySet());
        return (W) f;
    }

    public Date requireDate(String key) {
        return (Date) require(key);
    }

    /**
     * Returns the value of the first key, in the order given, whose value is not null, so passing
     * end then start falls back to start when end is absent.
     */
    public Date requireDate(String... keys) {
        for (String key : keys) {
            Object value = get(key);
            if (value != null) {
                return (Date) value;
            }
        }
        throw new IllegalStateException("Your record must contain one of " + Arrays.toString(keys));
    }

    public double requireDouble(String key) {
        Object value = require(key);
        if (value instanceof String) {
            String val = (String) value;
            // Commas are stripped as thousands separators, so 1,234.5 parses as 1234.5.
            val = val.replace(",", "");
            return Double.parseDouble(val);

        } else {
            Number val = (Number) value;
            return val.doubleValue();
        }

    }

    /**
     * A stored string is not parsed here and fails the Number cast; requireDouble and the get
     * overloads with defaults accept text.
     */
    public int requireInt(String key) {
        Number value = require(key);
        return value.intValue();
    }

    /**
     * Goes through getLong, so a decimal string is accepted, and both a missing key and a null
     * value throw.
     */
    public long requireLong(String key) {
        Long val = getLong(key);
        if (val == null)
            throw new IllegalStateException("Must have " + key);
        return val;
    }

    /**
     * With includeNull false, a null value deletes the key; otherwise nulls are stored like any
     * value. Modelable values are stored as their id, so the tree holds ids rather than model
     * objects.
     */
    public void set(String name, Object value) {
        assert value != this : name + " should not be self!";
        if (!includeNull && value == null) {
            contents.remove(name);
        } else {
            if (value instanceof Modelable) {
                value = ((Modelable) value).getId();
            }
            contents.put(name, value);
        }
    }

    public final void setDataType(String dataType) {
        set(DATA_TYPE, dataType);
    }

    public void setDescription(String description) {
        set(DESCRIPTION, description);
    }

    /**
     * Writes value unless the current entry is a number that is neither zero nor NaN; a current
     * string or other object is overwritten. A null or zero value is never written. For example,
     * current 0 with value 7 stores 7, while current 3 keeps 3.
     */
    public void setIfNull(String key, Object value) {
        if (value == null || NumberUtil.isZero(value))
            return;

        Object current = get(key);
        boolean present = false;
        if (current != null) {
            if (current instanceof Number) {
                Double val = ((Number) current).doubleValue();
                present = !val.isNaN() && !NumberUtil.equal(val, 0D);
            } else {
                present = false;
            }
        }
        if (!present) {
            set(key, value);
        }

    }

    public void setLabel(String label) {
        set(LABEL, label);
    }

    public EyeData setName(String value) {
        set(NAME, value);
        return this;
    }

    public final void setType(String type) {
        set(DATA_TYPE, type);
    }

    /**
     * Checks for a null map, which the map constructor allows.
     */
    public int size() {
        if (contents == null) return 0;
        return contents.size();
    }

    @Override
    public String toPrettyString() {
        return NamedObject.defaultPrettyString(this);
    }

    @Override
    public void toPrettyString(String prefix, StringBuilder b) {
        // Each entry is written as prefix, key and colon. PrettyPrintable values recurse with a
        // prefix one space deeper, and other values are cut to 200 characters. No line breaks are
        // added here.
        for (Map.Entry entry : contents.entrySet()) {
            b.append(prefix + entry.getKey() + ": ");
            Object value = entry.getValue();
            assert value != this : getName() + " should not be a member of it's own map";

            if (value instanceof PrettyPrintable) {
                ((PrettyPrintable) value).toPrettyString(prefix + " ", b);
            } else
                b.append(" " + StringUtil.cutOff(entry.getValue() + "", 200));
        }
    }

    @Override
    public String toString() {
        if (contents == null) return "no contents";
        return contents.toString();
    }

    public String toYaml() {
        return ConnectionService.getYaml().dumpData(this);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, includeNull among them, so contents is replaced
        // with a fresh map that the original does not share.
        EyeData clone = (EyeData) super.clone();

        clone.contents = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : contents.entrySet()) {
            Object value = cloneChild(entry.getValue());
            clone.contents.put(entry.getKey(), value);
        }

        return clone;
    }

    private Object cloneChild(Object value) throws CloneNotSupportedException {

        // EyeTable is checked before EyeData and returned as is, so tables stay shared between
        // original and clone. ArrayLists are rebuilt with each item cloned, while other list types
        // and plain values are shared.
        if (value instanceof EyeTable) {
            return value;
        } else if (value instanceof EyeData) {
            return ((EyeData) value).clone();

        } else if (value instanceof ArrayList) {
            ArrayList accum = new ArrayList();

            for (Object item : (ArrayList) value) {
                accum.add(cloneChild(item));
            }
            return accum;
        }
        return value;
    }

    // tricky to iterate and modify as we go
    private void replaceInContents(Object original, Object replacement) {
        // Changing the map while iterating its entry set would fail. So after a single key or
        // value change, the scan restarts from the beginning by recursion and the current loop
        // returns at once. Lists are edited in place, which leaves the map's structure unchanged.
        for (Map.Entry<String, Object> e : getEntries()) {
            if (ObjectUtil.equals(original, e.getKey())) {
                contents.remove(e.getKey());
                // Removing and then putting moves the entry to the end of the insertion order, for
                // a renamed key and for a replaced value alike.
                contents.put((String) replacement, e.getValue());
                replaceInContents(original, replacement);
                return;
            } else if (ObjectUtil.equals(original, e.getValue())) {
                contents.remove(e.getKey());
                contents.put(e.getKey(), replacement);
                replaceInContents(original, replacement);
                return;
            } else if (e.getValue() instanceof List) {
                ListUtil.replaceAll((List) e.getValue(), original, replacement);
            }
        }
    }
}
