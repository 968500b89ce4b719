package eye.prop;

import eye.util.charactoristic.Filter;

/**
 * What the user typed when looking up a property, and which properties may be
 * offered: none that are hidden (retired or from a hidden source).
 */
public class PropLookupFilter implements Filter<Prop> {
	public final String text;

	public PropLookupFilter(String text) {
		this.text = text.trim().replace(' ', '_');
	}

	@Override
	public boolean include(Prop prop) {
		return prop != null && !prop.isHidden();
	}
}
