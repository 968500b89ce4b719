package eye.page.stock;

/**
 * Title and description of a stock screener.
 */
public class PickFilterSummaryVodel extends FilterSummaryVodel {

	public PickFilterSummaryVodel(String name, String defaultDescription) {
		super(name, defaultDescription);
	}
}
