package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.common.StringVodel;

public class StringDatum extends WidgetDatum<StringVodel, Object> {

	@Override
	public void load(StringVodel vodel, Object data) {
		// Any value is kept as its text, so the number 5 becomes "5".
		vodel.setValue(data == null ? null : data.toString(), false);
	}

	@Override
	protected void save(StringVodel vodel, EyeData parent) {
		parent.set(vodel.getName(), vodel.getValue());
	}
}
