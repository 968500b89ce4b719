/*
 * Reports whether a service is not yet updated or its update lock is held.
 */
package eye.service;

public class LockInfo {

	public static boolean isWaitingForFirstUpdate(EyeService service) {
		if (!service.isUpdated())
			return true;
		EyeService.MyLock lock = service.getLock(EyeService.TASK_UPDATE);

		return lock != null && lock.isLocked();
	}

}
