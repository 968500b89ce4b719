package eye;

import eye.util.StringUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules for the names of terms and table columns. A variable is a lower case letter followed by letters,
 * digits or underscores. A plotted name puts a plot prefix before the variable: "plot_" or "plot" with
 * dash separated modifiers, e.g. "plot-detail_cheap" (shown in the detail part), "plot-layer2_cheap"
 * (on chart layer 2), "plot-color-red_cheap". After the variable may come "%" (a percent value), "!" and
 * a dash suffix such as "-score" or "-filter".
 */
public class NameInfo {
	public static final String PLOT = "plot";
	private static final Pattern VAR = Pattern.compile("[a-z][A-Za-z0-9_]*");
	private static final Pattern LAYER = Pattern.compile("layer(\\d*)");
	private static final Pattern PLOTTED_NAME = Pattern
			.compile("\\bplot(-[A-Za-z0-9]+)*_[A-Za-z0-9_]+[%!]?(-[A-Za-z]+)*");

	/** The variable of a name: without plot prefix, dash suffix, "%" or "!" */
	public static String getBaseName(String name) {
		if (name == null) {
			return null;
		}
		String base = stripPlot(name);
		int dash = base.indexOf('-');
		if (dash > 0) {
			base = base.substring(0, dash);
		}
		while (base.endsWith("%") || base.endsWith("!")) {
			base = base.substring(0, base.length() - 1);
		}
		return base;
	}

	/** What the user sees for a name: for a plotted name its variable in words, e.g. "plot_priceToBook%" gives "Price To Book%" */
	public static String getLabel(String name) {
		if (name == null) {
			return null;
		}
		if (!isPlotted(name)) {
			return name.replace('_', ' ');
		}
		String label = stripPlot(name);
		int dash = label.indexOf('-');
		if (dash > 0) {
			label = label.substring(0, dash);
		}
		if (label.endsWith("!")) {
			label = label.substring(0, label.length() - 1);
		}
		label = StringUtil.addSepToJavaNormalFormName(label.replace('_', ' ').trim(), " ");
		if (label.length() > 0) {
			label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
		}
		return label;
	}

	/** The label of the chart layer a name is plotted on ("Layer 2"), or null if the layer has no number */
	public static String getLayerLabel(String name) {
		for (String modifier : getModifiers(name)) {
			Matcher m = LAYER.matcher(modifier);
			if (m.matches() && m.group(1).length() > 0) {
				return "Layer " + m.group(1);
			}
		}
		return null;
	}

	/** Plotted only in the detail view (e.g. the tear sheet) */
	public static boolean isDetail(String name) {
		return Arrays.asList(getModifiers(name)).contains("detail");
	}

	/** Plotted on a chart layer of its own */
	public static boolean isLayer(String name) {
		for (String modifier : getModifiers(name)) {
			if (LAYER.matcher(modifier).matches()) {
				return true;
			}
		}
		return false;
	}

	/** A percent value: the name (before any dash suffix) ends with "%" */
	public static boolean isPercent(String name) {
		if (name == null) {
			return false;
		}
		String base = stripPlot(name);
		int dash = base.indexOf('-');
		if (dash > 0) {
			base = base.substring(0, dash);
		}
		return base.endsWith("%");
	}

	public static boolean isPlotted(String name) {
		return name != null && (name.startsWith(PLOT + "_") || (name.startsWith(PLOT + "-") && name.indexOf('_') > 0));
	}

	/** A legal variable name */
	public static boolean isVar(String name) {
		return name != null && VAR.matcher(name).matches();
	}

	/** Replaces the plotted names in a text with their labels */
	public static String replaceNamesWithLabels(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = PLOTTED_NAME.matcher(text);
		StringBuffer b = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(b, Matcher.quoteReplacement(getLabel(m.group())));
		}
		m.appendTail(b);
		return b.toString();
	}

	/** The name without its plot prefix */
	public static String stripPlot(String name) {
		if (!isPlotted(name)) {
			return name;
		}
		return name.substring(name.indexOf('_') + 1);
	}

	/** The dash separated modifiers of a plot prefix ("detail", "layer2"...) */
	private static String[] getModifiers(String name) {
		if (!isPlotted(name) || name.startsWith(PLOT + "_")) {
			return new String[0];
		}
		return name.substring(PLOT.length() + 1, name.indexOf('_')).split("-");
	}
}
