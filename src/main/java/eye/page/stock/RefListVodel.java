package eye.page.stock;

import eye.transfer.EyeType;

/**
 * A list of references to saved records, e.g. the screeners a watchlist
 * follows.
 */
public class RefListVodel extends HasListVodel<EyeRef> {

	public final EyeType recordType;

	public RefListVodel(String name, EyeType recordType) {
		super(name);
		this.recordType = recordType;
	}

	/** the text is the id of the record */
	@Override
	protected EyeRef parseItem(String text) {
		return NavService.get().ensureRef(Long.valueOf(text), recordType);
	}
}
