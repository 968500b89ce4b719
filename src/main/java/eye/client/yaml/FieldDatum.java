package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.HasValueVodel;

/** any other field: the value travels as it is */
public class FieldDatum extends WidgetDatum<HasValueVodel<Object>, Object> {

	@Override
	public void load(HasValueVodel<Object> vodel, Object data) {
		// The value is stored and saved as it is, with no conversion either way.
		vodel.setValue(data, false);
	}

	@Override
	protected void save(HasValueVodel<Object> vodel, EyeData parent) {
		parent.set(vodel.getName(), vodel.getValue());
	}
}
