package eye.client.yaml;

import eye.transfer.EyeData;
import eye.vodel.FieldVodel;

/** any other field: the value travels as it is */
public class FieldDatum extends WidgetDatum<FieldVodel<Object>, Object> {

	@Override
	public void load(FieldVodel<Object> vodel, Object data) {
		vodel.setValue(data, false);
	}

	@Override
	protected void save(FieldVodel<Object> vodel, EyeData parent) {
		parent.set(vodel.getName(), vodel.getValue());
	}
}
