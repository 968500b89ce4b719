package eye.client.yaml;

import eye.transfer.EyeData;
import eye.util.HasType;
import eye.vodel.Vodel;

/**
 * Moves one kind of vodel between a record and the page: {@link #load} fills
 * the vodel from the record's entry, {@link #save} writes the vodel back into
 * the record under the vodel's name. The type of a datum is the type of the
 * vodels it serves: the class name less "Datum" (StringDatum serves
 * StringVodel, type "String").
 */
public abstract class WidgetDatum<V extends Vodel, D> implements HasType {

	@Override
	public String getType() {
		// A class not ending in "Datum" keeps its whole simple name as type; ChoiceSummaryDatum
		// has type "ChoiceSummary".
		String name = getClass().getSimpleName();
		if (name.endsWith("Datum")) {
			name = name.substring(0, name.length() - "Datum".length());
		}
		return name;
	}

	public abstract void load(V vodel, D data);

	protected abstract void save(V vodel, EyeData parent);
}
