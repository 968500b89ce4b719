package eye.vodel.service;

import eye.transfer.EyeRecord;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * A data service without a server: it keeps the page's state consistent but loads and stores nothing.
 */
public class MockDataService extends DataService {

	@Override
	public void delete() {
		Env.getRenderingService().report("Nothing to delete without a server");
	}

	@Override
	public void doLoad(EyeRecord record) {
		PageVodel page = Env.getPage();
		page.setRecord(record);
		page.onLoadRecord();
	}

	@Override
	public boolean isCritical() {
		return false;
	}

	@Override
	public void load(Long recordId) {
		PageVodel page = Env.getPage();
		page.setRecordId(recordId);
		page.onLoadRecord();
	}

	@Override
	public void save() {
		Env.getPage().setDirty(false);
	}

	@Override
	public void update() {
		Env.getPage().setOutOfDate(false);
	}

	@Override
	protected void init() {
	}
}
