package eye.client.yaml;

import eye.page.stock.EyeRef;
import eye.transfer.EyeData;
import eye.vodel.HasValueVodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** a list of references to saved records, each in the form of {@link RefDatum} */
public class RefListDatum extends WidgetDatum<HasValueVodel<List<EyeRef>>, Object> {

	@Override
	public void load(HasValueVodel<List<EyeRef>> vodel, Object data) {
		List<EyeRef> refs = new ArrayList<>();
		// Data that is not a collection gives an empty list; entries that resolve to null are
		// dropped.
		if (data instanceof Collection) {
			for (Object item : (Collection<?>) data) {
				EyeRef ref = RefDatum.toRef(item);
				if (ref != null) {
					refs.add(ref);
				}
			}
		}
		vodel.setValue(refs, false);
	}

	@Override
	protected void save(HasValueVodel<List<EyeRef>> vodel, EyeData parent) {
		List<EyeRef> refs = vodel.getValue();
		List<EyeData> out = new ArrayList<>();
		// A null list is saved as an empty list.
		if (refs != null) {
			for (EyeRef ref : refs) {
				out.add(RefDatum.toData(ref));
			}
		}
		parent.set(vodel.getName(), out);
	}
}
