package eye.client.yaml;

import eye.transfer.EyeData;
import eye.util.NumberUtil;
import eye.vodel.common.DoubleVodel;

public class DoubleDatum extends WidgetDatum<DoubleVodel, Object> {

	@Override
	public void load(DoubleVodel vodel, Object data) {
		// A missing value stays null instead of becoming 0; other values go through NumberUtil.
		vodel.setValue(data == null ? null : NumberUtil.toDouble(data), false);
	}

	@Override
	protected void save(DoubleVodel vodel, EyeData parent) {
		parent.set(vodel.getName(), vodel.getValue());
	}
}
