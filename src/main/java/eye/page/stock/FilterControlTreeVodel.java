package eye.page.stock;

/**
 * The tools tree of filter pages (screeners, watchlists, the home page).
 */
public class FilterControlTreeVodel extends ToolTreeVodel {

	public FilterControlTreeVodel() {
		this.searchHint = "Search for operators/properties/formulas";
	}
}
