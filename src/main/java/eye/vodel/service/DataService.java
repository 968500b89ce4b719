package eye.vodel.service;

import eye.service.ServiceUtil;
import eye.transfer.EyeRecord;

/**
 * The page's service for loading, saving, updating and deleting its record. Each page has its own, bound to it
 * (see {@link PageService}).
 */
public abstract class DataService extends PageService {

	public static DataService get() {
		return ServiceUtil.getService(DataService.class);
	}

	public abstract void delete();

	/** fills the page in from a record already at hand */
	public abstract void doLoad(EyeRecord record);

	/** fetches the page's record with the given id and fills the page in from it */
	public abstract void load(Long recordId);

	public abstract void save();

	/** asks for the page's results to be computed again */
	public abstract void update();
}
