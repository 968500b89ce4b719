package eye.client.yaml;

import eye.transfer.EyeData;
import eye.util.NumberUtil;
import eye.vodel.common.IntVodel;

public class IntDatum extends WidgetDatum<IntVodel, Object> {

	@Override
	public void load(IntVodel vodel, Object data) {
		// A missing value stays null instead of becoming 0; other values go through NumberUtil.
		vodel.setValue(data == null ? null : NumberUtil.toInteger(data), false);
	}

	@Override
	protected void save(IntVodel vodel, EyeData parent) {
		parent.set(vodel.getName(), vodel.getValue());
	}
}
