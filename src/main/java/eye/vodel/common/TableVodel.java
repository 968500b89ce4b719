package eye.vodel.common;

import eye.util.EyeMap;
import eye.util.LinkedEyeMap;
import eye.util.ObjectUtil;
import eye.vodel.common.screen.ButtonVodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table the user picks rows from; the buttons act on the selected row.
 */
public class TableVodel extends EyeTableVodel {

	/** buttons acting on the selected row */
	public final List<ButtonVodel> rowButtons = new ArrayList<ButtonVodel>();

	/** show the selected row (and its buttons) in a popup */
	public boolean usePopup;

	public TableVodel() {
	}

	public TableVodel(String name) {
		super(name);
	}

	@Override
	public EyeMap<Object> getRow(int rowIndex) {
		LinkedEyeMap<Object> row = new LinkedEyeMap<Object>();
		row.putAll(super.getRow(rowIndex));
		return row;
	}

	@Override
	public LinkedEyeMap getValue() {
		return (LinkedEyeMap) super.getValue();
	}

	/** the selected row as html, for the popup */
	public String getValueAsHtml() {
		EyeMap<?> row = getValue();
		if (row == null) {
			return null;
		}
		StringBuilder html = new StringBuilder("<HTML><table>");
		for (Map.Entry<String, ?> entry : row.entrySet()) {
			html.append("<tr><td><b>").append(entry.getKey()).append("</b></td><td>")
					.append(ObjectUtil.format(entry.getValue())).append("</td></tr>");
		}
		return html.append("</table>").toString();
	}

	@Override
	public void setValue(EyeMap newValue, boolean userInput) {
		if (newValue != null && !(newValue instanceof LinkedEyeMap)) {
			LinkedEyeMap<Object> row = new LinkedEyeMap<Object>();
			row.putAll(newValue);
			newValue = row;
		}
		super.setValue(newValue, userInput);
	}
}
