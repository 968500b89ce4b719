/*
 * Account data service for the client, reached as the environment's data service. It submits
 * account tasks through submitAction, each under a named task key: add, delete, import, category
 * rename and DB reset. addLocks gives every key its own lock. Saved records refresh the auth
 * service, and update records carry the current user name. getAvailableRecords fetches the record
 * list lazily and passes it to a response, either on the rendering thread or directly.
 */
package eye.page.stock;

import eye.client.connection.ClientResponse;
import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.service.AuthService;
import eye.service.EyeService;
import eye.transfer.EyeRecord;
import eye.transfer.EyeType;
import eye.vodel.page.Env;

import java.util.Map;

public class AccountDataService extends HasAccountDataService<AccountPage> {
	public static AccountDataService get() {
		// The cast expects the environment's data service to be this class. Any other class throws
		// ClassCastException.
		return (AccountDataService) Env.getDataService();
	}

	/**
	 * Each task key below is also registered as a lock in addLocks.
	 */
	private static final String TASK_RECORD = "record";
	private static final String TASK_RESET_DB = "resetDB";
	private static final String TASK_REPLACE_CAT = "replaceCat";

	private static final String TASK_IMPORT_OBJECT = "importObject";
	private static final String TASK_DELETE_ACCOUNT = "deleteAccount";
	private static final String TASK_ADD_ACCOUNT = "addAccount";

	public void addAccount(String name, String label, String description, String password) {
		EyeRecord r = new EyeRecord();
		r.setName(name);
		r.setLabel(label);
		r.setDescription(description);
		r.set("password", password);

		Map<String, String> args = createLocalArgs();
		submitAction(TASK_ADD_ACCOUNT, r, args);

	}

	/**
	 * Returns null for any name, as clearAlert does.
	 */
	public String buy(String name) {
		return null;
	}

	public String clearAlert() {
		return null;
	}

	@Override
	public EyeRecord createUpdateRecord() {
		EyeRecord record = super.createUpdateRecord();
		record.setName(AuthService.get().getUserName());
		return record;
	}

	@Override
	public void delete() {
		// Only shows a message; no request is sent.
		Env.getRenderingService().report(
				"Currently, you must email support at support@company.example to delete an account");

	}

	public void deleteAccount(long accountId) {

		Map<String, String> args = createLocalArgs();
		// The id is sent as a decimal string, so 42 becomes "42".
		args.put("accountId", accountId + "");
		submitAction(TASK_DELETE_ACCOUNT, null, args);

	}

	@Override
	public EyeRecord doSave(EyeRecord local) {
		EyeRecord saved = super.doSave(local);
		// Refreshes the auth service from the server's saved record, not from the local copy.
		EqClientAuthService.get().updateFromFetch(saved);
		return saved;

	}

	public final void getAvailableRecords(final EyeType recordType, final ClientResponse r) {
		// Passes the enum constant's name as the data type string.
		getAvailableRecords(recordType.name(), r);
	}

	public void getAvailableRecords(final String recordType, final ClientResponse r) {
		// The assert is checked only when assertions are on, as with the -ea option that
		// launchNewCopy passes.
		assert recordType != null;
		Runnable task = () -> {
			Map<String, String> args = createParams();
			args.put("dataType", recordType);
			EyeRecord response = get(root + "getAvailableRecords", args);
			// The response is stored on r before dispatch, so r can read it when run on the
			// rendering thread.
			r.response = response;
			if (r.useDispatchThread()) {
				// r itself is handed to the rendering thread. In the other branch, onComplete runs
				// in whatever thread runs this task.
				Env.getRenderingService().runOnRenderingThread(r, true);
			} else {
				r.onComplete(response);
			}
		};
		// The fetch runs through runLazy under the TASK_RECORD key, the same key as its lock.
		runLazy(TASK_RECORD, task);
	}

	public void importObject(EyeType type, String content) {
		Map args = createLocalArgs();
		args.put("dataType", type.name());
		// The content is parsed before submission, so any error from EyeRecord.load occurs in this
		// call.
		EyeRecord contentRecord = EyeRecord.load(content);
		submitAction(TASK_IMPORT_OBJECT, contentRecord, args);
	}

	public void renameCat(String current, String replacement) {
		EyeRecord r = new EyeRecord();
		r.set("current", current);
		r.set("rename", replacement);

		submitAction(TASK_REPLACE_CAT, r, createLocalArgs());
	}

	public void resetDB() {
		submitAction(TASK_RESET_DB, null, createLocalArgs());

	}

	@Override
	protected void addLocks() {
		// Keeps the parent's locks, then adds one lock for each task key defined here.
		super.addLocks();
		new EyeService.MyLock(TASK_RESET_DB);
		new EyeService.MyLock(TASK_REPLACE_CAT);
		new EyeService.MyLock(TASK_IMPORT_OBJECT);
		new EyeService.MyLock(TASK_DELETE_ACCOUNT);
		new EyeService.MyLock(TASK_ADD_ACCOUNT);
		new EyeService.MyLock(TASK_RECORD);

	}

}
