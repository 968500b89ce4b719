package eye.page.stock;

import eye.transfer.EyeType;

/**
 * A stock pick reached from a watchlist: the ticker as traded by that
 * watchlist's trading model.
 */
public class WatchPickPage extends StockPickPage {

	public RefVodel watchlist;

	public WatchPickPage() {
		setName("WatchPickPage");
		watchlist = new RefVodel(EyeType.watchlist);
		watchlist.setLabel("Watchlist");
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.watchPick;
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		watchlist.setName("watchlist");
		add(watchlist);
	}
}
