package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.HasValueVodel;

/** the summary of the choices tried by a choice operator: kept as the server sends it */
public class ChoiceSummaryDatum extends WidgetDatum<HasValueVodel<Object>, Object> {

	@Override
	public void load(HasValueVodel<Object> vodel, Object data) {
		vodel.setValue(data, false);
	}

	@Override
	protected void save(HasValueVodel<Object> vodel, EyeData parent) {
		parent.set(vodel.getName(), vodel.getValue());
	}
}
