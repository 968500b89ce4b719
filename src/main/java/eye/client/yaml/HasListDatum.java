package eye.client.yaml;

import eye.service.stock.TickerService;
import eye.transfer.EyeData;
import eye.util.HasId;
import eye.util.Namable;
import eye.vodel.HasValueVodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A vodel holding a list (such as a list of tickers). Tickers travel as their
 * ids and come back as tickers.
 */
public class HasListDatum extends WidgetDatum<HasValueVodel<List<Object>>, Object> {

	@Override
	public void load(HasValueVodel<List<Object>> vodel, Object data) {
		// Null gives an empty list and a single value a list of one.
		List<Object> values = new ArrayList<>();
		if (data instanceof Collection) {
			for (Object item : (Collection<?>) data) {
				values.add(fromServer(item));
			}
		} else if (data != null) {
			values.add(fromServer(data));
		}
		vodel.setValue(values, false);
	}

	@Override
	protected void save(HasValueVodel<List<Object>> vodel, EyeData parent) {
		List<Object> values = vodel.getValue();
		// A null list is written as null, not as an empty list.
		if (values == null) {
			parent.set(vodel.getName(), null);
			return;
		}
		List<Object> out = new ArrayList<>();
		for (Object item : values) {
			// HasId is tested first, so an item that is also Namable travels as its id.
			if (item instanceof HasId) {
				out.add(((HasId) item).getId());
			} else if (item instanceof Namable) {
				out.add(((Namable) item).getName());
			} else {
				out.add(item);
			}
		}
		parent.set(vodel.getName(), out);
	}

	private Object fromServer(Object item) {
		// Strings that are no known ticker id stay strings.
		if (item instanceof String) {
			TickerService.Ticker ticker = TickerService.get().getTickerById((String) item);
			if (ticker != null) {
				return ticker;
			}
		}
		return item;
	}
}
