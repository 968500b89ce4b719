package eye.client.service.stock;

import eye.NameInfo;
import eye.page.stock.EyeRef;
import eye.swing.treemap.TickerMapView;
import eye.util.EyeMap;
import eye.vodel.term.TermVodel;

import java.util.Map;

/**
 * Writes the tear sheet of a ticker (the plotted values of the selected row)
 * and its flags as HTML.
 */
public class TearSheetService {

	public static void emitFlags(EyeMap<Object> flags, StringBuilder accum) {
		accum.append("<p><font color=#B00000><b>Flags:</b> ");
		boolean first = true;
		for (String name : flags.keySet()) {
			if (!first) {
				accum.append(", ");
			}
			accum.append(TermVodel.getLabel(name));
			first = false;
		}
		accum.append("</font></p>");
	}

	/**
	 * One row per plotted value of the row (only those ending in the suffix
	 * when one is given). A value that is absent is written as "missing".
	 */
	public static void emitTearSheet(EyeMap row, StringBuilder accum, EyeRef ref, String dashedSuffix) {
		if (ref != null) {
			accum.append("<h2>" + ref.recordLabel + "</h2>");
			if (ref.recordDescription != null) {
				accum.append("<p>" + ref.getPrettyDescription() + "</p>");
			}
		}
		if (row == null) {
			accum.append("<p>missing tear sheet data</p>");
			return;
		}
		accum.append("<table>");
		boolean toggle = true;
		for (Object o : row.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String key = (String) entry.getKey();
			if (!NameInfo.isPlotted(key) || (dashedSuffix != null && !dashedSuffix.isEmpty() && !key.endsWith(dashedSuffix))) {
				continue;
			}
			String label = TermVodel.getLabel(key);
			Object value = entry.getValue();
			if (value == null || (value instanceof Double && ((Double) value).isNaN())) {
				value = "<i>missing " + label + "</i>";
			}
			TickerMapView.emitRow(key, label, accum, toggle, value);
			toggle = !toggle;
		}
		accum.append("</table>");
	}
}
