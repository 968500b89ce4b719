/*
 * Static helpers around the current ServiceEnv, which is read fresh from ServiceEnv.get() on each
 * call, and the static ServiceEnv.globalServices map used when no env exists. Lookups return null
 * or false when there is no env, while the require variants throw instead. Closing helpers tear
 * down the env, the global services, and registries in a set order. Version and date helpers store
 * strings through a service's system keys, and the same "v-" plus hashCode key is used for both
 * writing and checking versions.
 */
package eye.service;

import eye.EyeConstants;
import eye.transfer.EyeData;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.TypedMap;
import eye.util.logging.Log;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public class ServiceUtil {

	/**
	 * False both when there is no env and when the env has no service of that class.
	 */
	public static boolean checkForErrorOnInit(
			Class<? extends EyeService> serviceClass) {
		if (ServiceEnv.get() == null)
			return false;
		EyeService service = ServiceEnv.get().getService(serviceClass);
		return service != null && service.isErrorOnInit();
	}

	/**
	 * Returns true on every path; its only effect is calling doNextWaitCheck when the suppress
	 * flag is unset, and it never clears that flag.
	 */
	public static boolean checkWait() {
		ServiceEnv env = ServiceEnv.get();
		if (env == null)
			return true;
		if (!env.suppressNextWaitCheck)
			env.doNextWaitCheck();
		return true;
	}

	public static void clearEnv() {
		clearEnv(null);
	}

	/**
	 * A target other than the current env is closed on its own and the current env is left alone,
	 * so a stale target cannot close the live env. A null target, or one equal to the current env,
	 * closes the current env.
	 */
	public static void clearEnv(ServiceEnv target) {
		ServiceEnv env = ServiceEnv.get();
		if (target != null) {
			if (env == null) {
				target.close();
				return;
			} else {
				if (target == env)
					; // closed below
				else {
					Log.severe("Instead of " + target
							+ " we currently have " + env
							+ ", so manually closing target");
					target.close();
					return;
				}
			}
		}
		if (env != null) {
			try {
				env.close();
			} catch (Throwable e) {
				Log.severe(e);
			}
			// Reached even when close throws, because the throwable is logged above, so the
			// current env is always unset here.
			ServiceEnv.setEnv(null);
		}
	}

	/**
	 * Each close failure is reported separately so the remaining services still close. The map is
	 * then replaced, and the HTTP request registry, EyeData and the log are cleared.
	 */
	public static void clearGlobalServices() {
		try {
			for (EyeService service : ServiceEnv.globalServices.toValues()) {
				try {
					service.close();
				} catch (Throwable e) {
					ServiceEnv.report(e);
				}
			}
		} catch (Throwable e) {
			Log.severe(e);
		}
		ServiceEnv.globalServices = new TypedMap<EyeService>();

		HttpRequestRegistry.clear();
		EyeData.clear();

		Log.clear();
	}

	/**
	 * Assumes a current env; a close that throws stops the loop and leaves the map uncleared.
	 */
	public static void clearLocalServices() {
		TypedMap<EyeService> services = ServiceEnv.get().services;
		for (EyeService s : services)
			s.close();
		services.clear();
	}

	public static void close(ServiceEnv env) {
		if (env != null && !env.isClosed()) {
			env.close();
		}
	}

	public static void ensureClosed() {
		ServiceEnv env = ServiceEnv.get();
		// An env that exists but is already closed trips the assertion; only a missing env passes
		// silently.
		if (env == null || env.isClosed()) {
			ServiceEnv old = env;
			env = null; // help gc
			assert old == null : "We should not have an env " + old
					+ " that is closed and still exists";
		} else {
			env.close();
			// Asserts that closing the env also removes it as the current env.
			assert ServiceEnv.get() == null : env
					+ " should have no longer been available after being closed. Client based is "
					+ ServiceEnv.USES_CLIENT_ENV;
		}
	}

	public static void ensureClosed(Class<? extends EyeService> clazz) {
		EyeService service = ServiceEnv.get().getService(clazz);
		// Only a service that is starting and not yet closed is closed; services that never
		// started are left alone.
		if (service != null && !service.isClosed() && service.isStarting()) {
			service.close();
		}
	}

	public static void ensureStarted(EyeService service) {
		// A service already starting is only made ready; otherwise it is started in the current
		// env and then registered there.
		if (service.isStarting()) {
			service.ready();
		} else {
			ServiceEnv env = ServiceEnv.get();
			service.start(env);
			env.putService(service);
		}
	}

	/**
	 * Subclasses share the log category of the topmost ancestor chosen by getDefaultTypeName.
	 */
	public static String getCat(Class<? extends EyeService> target) {
		return "services." + getDefaultTypeName(target);
	}

	/**
	 * Walks up through superclasses whose names end in "Service" and stops below EyeService, any
	 * parent ending in "PageService", or any "Abstract" parent. For example, FooService extends
	 * BarService extends EyeService gives "BarService", and a class not ending in "Service" gives
	 * its own simple name.
	 */
	public static String getDefaultTypeName(
			Class<? extends EyeService> target) {
		assert target != null;
		Class cand = target;
		if (cand.getName().endsWith("Service")) {
			assert cand != null;
			while (true) {
				Class parentCand = cand.getSuperclass();
				if (parentCand.equals(EyeService.class)
						|| parentCand.getName().endsWith("PageService")
						|| parentCand.getSimpleName().startsWith("Abstract"))
					break;
				if (parentCand.getName().endsWith("Service"))
					cand = parentCand;
				else
					break;
			}
		}
		return cand.getSimpleName();
	}

	public static ServiceEnv getGlobalEnv() {
		return ServiceEnv.clientEnv;
	}

	public static <Z extends EyeService> Z getService(
			Class<? extends Z> clazz) {
		if (ServiceEnv.get() == null)
			return null;
		return ServiceEnv.get().getService(clazz);
	}

	/**
	 * Returns the service only if it is starting, so a registered but unstarted service reads as
	 * null.
	 */
	public static <Z extends EyeService> Z getServiceIfStarted(
			Class<? extends Z> clazz) {
		if (ServiceEnv.get() == null)
			return null;
		Z service = ServiceEnv.get().getService(clazz);
		if (service != null && service.isStarting())
			return service;
		else
			return null;
	}

	/**
	 * Reads a millisecond timestamp stored as a decimal string by setSystemDate; a non-numeric
	 * value makes parseLong throw NumberFormatException.
	 */
	public static Date getSystemDate(EyeService service, String key) {
		String date = service.getSystemKey(key);
		if (date != null) {
			long time = Long.parseLong(date);
			return new Date(time);
		} else
			return null;
	}

	public static boolean hasEnv() {
		return ServiceEnv.get() != null;
	}

	public static boolean isReady(Class<? extends EyeService> clazz) {
		if (ServiceEnv.get() == null)
			return false;
		EyeService service = ServiceEnv.get().getService(clazz);
		if (service == null)
			return false;
		return service.isReady();
	}

	public static boolean isReady(EyeService service) {
		return service != null && service.isReady();
	}
	
	/** checks the stored version of the key against the hard coded constant */
	public static boolean isSameVersion(EyeService service, String key) {
		// Keys without the marker substring always count as current and store no version.
		if (!key.contains("equitieslab"))
			return true; // not for us		
		// Keys with equal hashCode share one version entry.
		String versionKey = "v-" + key.hashCode();
		String savedVersion = service.getSystemKey(versionKey);
			
		if (ObjectUtil.equals(savedVersion, EyeConstants.VERSION))
			return true;
		else {
			Log.info(service.getName() + " is invalidating key " + key
					+ " due to incompatable versions. \n written in:"
					+ savedVersion + " current:" + EyeConstants.VERSION);
			// A missing version is stamped with the current one and accepted; a differing,
			// non-empty version returns false, so the caller must rebuild the keyed data.
			if (StringUtil.isEmpty(savedVersion)) {
				Log.warning(key + " should have been updated with a version");
				ServiceUtil.updateVersion(service, key);
				return true;
			} else
				return false;

		}
	}

	public static void mothballService(EyeService srv) {
		// Removes the service only if it is the instance registered for its type; any other
		// instance throws.
		EyeService active = ServiceEnv.get().services.require(srv.getType());
		if (srv == active)
			ServiceEnv.get().services.remove(srv);
		else
			throw new IllegalStateException("Why is " + srv
					+ " not currently active but being requested for mothballing?");
	}

	public static void removeGlobalService(Class<? extends EyeService> clazz) {
		// Looks the service up through the current env but removes it from the global map.
		EyeService srv = ServiceEnv.get().getService(clazz);
		if (srv != null) {
			if (srv.isStarting())
				srv.close();
			ServiceEnv.globalServices.remove(srv);
		}
	}

	public static <T extends EyeService> T replaceService(T service,
			boolean startService) {
		// An existing service of the same class is removed only if started. When asked to start,
		// lazy init is turned off before start, so the new service starts at once.
		EyeService current = getServiceIfStarted(service.getClass());
		if (current != null)
			ServiceEnv.get().removeService(current);
		ServiceEnv.get().putService(service);
		if (startService) {
			service.useLazyInit = false;
			service.start(ServiceEnv.get());
		}
		return service;
	}

	public static <S extends EyeService> S reqService(Class<S> serviceClass) {
		return ServiceEnv.get().requireService(serviceClass);
	}

	public static <T extends EyeService> T requireService(
			Class<T> serviceType) {
		// Without an env, the global map is searched by default type name, and an absent service,
		// or one whose close was triggered, throws.
		ServiceEnv env = ServiceEnv.get();
		if (env == null) {
			String key = ServiceUtil.getDefaultTypeName(serviceType);
			T service = (T) ServiceEnv.globalServices.get(key);
			if (service == null || service.isCloseTriggered())
				throw new IllegalStateException(
						"Sorry, you don't have a current environment and no current global service, so cannot access "
								+ serviceType.getSimpleName());
			return service;
		} else {
			T instance = env.requireService(serviceType);
			// The instance registered under the type may not be of the requested class; it is then
			// removed and required again so a fresh instance of the right class is made.
			if (!serviceType.isAssignableFrom(instance.getClass())) {
				Log.info("Required class  for " + serviceType
						+ " has changed, need a new instance");
				ServiceEnv.get().removeService(instance);
				instance = ServiceEnv.get().requireService(serviceType);
			}
			assert !instance.isClosed();
			return instance;
		}
	}

	public static void resetExecutor() {
		try {
			System.out.println("start shutdown of running executor tasks: ");
			// shutdownNow interrupts running work and returns only the queued tasks that never
			// started, so the printed count excludes tasks that were running.
			List<Runnable> running = ServiceEnv.executor.shutdownNow();
			ServiceEnv.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
			System.out.println(running.size() + " tasked stopped");
			for (Runnable r : running) {
				System.out.println("Stopped " + r);
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	public static void setClientEnv(ServiceEnv env) {
		assert ServiceEnv.USES_CLIENT_ENV;
		ServiceEnv.clientEnv = env;
	}

	public static void setConfig(Class<? extends EyeService> target) {
		Log.setLevel(target, Level.CONFIG);
	}

	public static void setSystemDate(EyeService service, String key, Date value) {
		service.setSystemKey(key, value.getTime() + "");
	}

	/**
	 * closes the env and, if the mode changes, clears the global services
	 */
	public static void setUseClientEnv(boolean useGlobalEnv) {
		// The env is closed even when the mode is unchanged; the global services are cleared
		// before the flag flips.
		ensureClosed();
		if (ServiceEnv.USES_CLIENT_ENV == useGlobalEnv) {
			return; // unchanged value
		}
		Log.config(() -> "Setting use client env to " + useGlobalEnv,
				"serviceEnv");
		clearGlobalServices();
		ServiceEnv.USES_CLIENT_ENV = useGlobalEnv;
	}

	public static void suppressNextWaitCheck() {
		// Assumes a current env; the flag affects the next checkWait.
		ServiceEnv.get().suppressNextWaitCheck = true;
	}

	/** convenience to swap out a service */
	public static <T extends EyeService> T swap(Class<? extends T> clazz) {
		return ServiceEnv.get().swapService(clazz);
	}

	/**
	 * stores the hard coded version constant for the given key
	 */
	public static void updateVersion(EyeService service, String key) {
		// Must derive the key exactly as isSameVersion does, or saved versions would never be
		// found.
		String versionKey = "v-" + key.hashCode();
		service.setSystemKey(versionKey, EyeConstants.VERSION);
	}
}
