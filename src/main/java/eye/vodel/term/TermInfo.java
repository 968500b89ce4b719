/*
 * Validates user-entered variable names and reads keyed values out of custom tool tips.
 * checkUserName checks the base name's form, then checkDuplicate. checkDuplicate frees a name held
 * by a term no longer under the current page, or by a dead vodel, instead of rejecting it, and
 * also blocks clashes with the base name of a plotted variable. Tool tip reads compile one regex
 * per key and reuse it.
 */
package eye.vodel.term;

import eye.NameInfo;
import eye.prop.OpType;
import eye.util.DataEntryException;
import eye.util.StringUtil;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.page.Env;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for checking term names and reading values from term tool tips.
 * 
 */
public class TermInfo extends NameInfo {

	/**
	 * Filled lazily, one compiled pattern per key, on the first lookup of that key.
	 */
	private final static Map<String, Pattern> TOOL_TIP_PATTERNS = new HashMap();

	public static void checkDuplicate(String name, Vodel vodel) {
		Vodel v = Env.get(name);
		if (v != null && v != vodel) {
			// A term outside the current page loses its name silently; only a live holder on the
			// page causes rejection.
			if (!v.isDescendantOf(Env.getPage()) && v instanceof TermVodel)
				v.setName(null);
			else if (v.isDead()) {
				Log.severe("Why do we still have dead " + v + " registered?");
				v.setName(null);
			} else
				throw new DataEntryException("'" + name + "' is already used, so please pick a different name");
		} else if (NameInfo.isPlotted(name)) {
			String simple = NameInfo.getBaseName(name);
			if (!name.equals(simple))
				checkDuplicate(simple, vodel);
		} else {
			// the normal path
			for (Vodel plotted : Env.getByPrefix("plot")) {
				// The contains test only narrows the candidates; the exact base-name comparison
				// decides the clash.
				if (vodel != plotted && plotted.getName().contains(name) //
				) {
					String base = NameInfo.getBaseName(plotted.getName());
					if (name.equals(base))
						throw new DataEntryException("'" + name + "' is already used with the plotted variable " + plotted.getName()
								+ ", so please pick a different name");
				}
			}
		}
	}

	public static void checkUserName(String name, Vodel vodel) {
		if (!isVar(TermVodel.getBaseName(name))) {
			throw new DataEntryException("Variables must start with a lower case letter and may contain"
					+ " only letters, numbers, or underscores, so " + name + " is not legal");
		}
		checkDuplicate(name, vodel);
	}

	public static String getColorTextFromTooptip(TermVodel v) {
		if (v == null)
			return null;
		return getToolTipValue(v, "color");
	}

	public static boolean hasFill(TermVodel v) {
		if (v == null)
			return false;
		String fill = getToolTipValue(v, "fill");
		// An explicit fill entry wins if it contains "true" in any case; without one, only boolean
		// terms fill.
		if (fill != null) {
			return StringUtil.containsIgnoreCase(fill, "true");
		} else if (v.getCurrentType() == OpType.boolOp)
			return true;
		return false;
	}

	/**
	 * A variable name must be legal and its base name must not be an operator.
	 */
	public static boolean isVar(String name) {
		if (!NameInfo.isVar(name))
			return false;
		String baseName = getBaseName(name);
		if (OpService.get().allOperators.get(baseName) != null)
			return false;
		return true;
	}

	public static boolean isWeakFill(TermVodel v) {
		String fill = getToolTipValue(v, "fill");
		if (fill != null) {
			// A term counts as weak only while its fill comes from the boolean default rather than
			// an explicit entry.
			return false; // if fill was set this term is no longer weak
		} else if (v.getCurrentType() == OpType.boolOp)
			return true;
		return false;
	}

	private static String getToolTipValue(TermVodel vodel, String key) {
		if (!vodel.hasCustomTooltip())
			return null;

		// Skips the regex entirely when the key text is absent.
		if (!vodel.getToolTip().contains(key))
			return null;
		Pattern existing = TOOL_TIP_PATTERNS.get(key);
		if (existing == null) {
			// Captures greedily up to the last letter or digit on the line, so "color: dark red"
			// yields "dark red", and "color: red, fill: true" yields "red, fill: true".
			existing = Pattern.compile("\\b\\s*" + key + "\\s*:\\s*(.+[a-zA-Z0-9])\\b");
			TOOL_TIP_PATTERNS.put(key, existing);
		}
		Matcher matcher = existing.matcher(vodel.getToolTip());
		if (matcher.find()) {
			if (matcher.groupCount() == 1)
			{
				return matcher.group(1);
			}
		}
		return null;
	}

}
