/*
 * Keeps a per-environment registry of EyeService instances plus a static registry shared by all
 * environments, and routes the static reporting, scaling and thread-check helpers to whichever
 * environment get() returns. get() reads either the single clientEnv slot or a thread-local,
 * chosen by USES_CLIENT_ENV (true after static init); setEnv must install an environment before
 * those helpers reach it. requireService creates services reflectively, putService files them as
 * global or local by their own flag, and startServices starts them in a lazy pass then an eager
 * pass. swapService parks one ready service per type name, and close shuts down local and parked
 * services. The static submit runs work inline or on the shared cached pool, carrying the caller's
 * thread-local environment into the worker.
 */
package eye.service;

import eye.EyeInfo;
import eye.transfer.EyeType;
import eye.transfer.FetchService;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.StopWatch;
import eye.util.TypedMap;
import eye.util.UserException;
import eye.util.logging.Log;
import eye.vodel.service.PageService;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class ServiceEnv implements Cloneable {
   /**
    * Services flagged global, shared by every ServiceEnv; getService falls back to this map after
    * the environment's own map.
    */
   protected static TypedMap<EyeService> globalServices = new TypedMap();
   public static ThreadPoolExecutor executor;
   /**
    * Per-thread environment, consulted by get() only when USES_CLIENT_ENV is false.
    */
   private static ThreadLocal<ServiceEnv> contextHolder;
   public static boolean USES_CLIENT_ENV;
   static ServiceEnv clientEnv;
   /**
    * When true, waitForInits also blocks on every local service, not just the global ones.
    */
   boolean WAIT_FOR_LOCAL_INITS = false;
   protected TypedMap<EyeService> services = new TypedMap();
   public final StopWatch serviceWatch = new StopWatch("Services", false);
   private boolean closed;
   boolean suppressNextWaitCheck;
   /**
    * Ready services parked by swapService, keyed by type name; they are closed together with the
    * environment.
    */
   private TypedMap<EyeService> mothballedServices = new TypedMap();
   private static final boolean assertionsOff;

   /**
    * The message reaches the environment only if one exists and is not closed; otherwise it is
    * just logged as a warning.
    */
   public static void adminReport(String message) {
      ServiceEnv env = get();
      if (env != null && !env.closed) {
         env.doAdminReport(new UserException(message, false));
      } else {
         Log.warning(message);
      }

   }

   /**
    * Unlike the message overload, this does not check closed. A failure while reporting is caught
    * so the original throwable still reaches the severe log.
    */
   public static void adminReport(Throwable thrown) {
      try {
         ServiceEnv env = get();
         if (env != null) {
            env.doAdminReport(thrown);
         } else {
            Log.severe(thrown);
         }
      } catch (Throwable t) {
         Log.warning("could not report", t);
         Log.severe("Emergency logging", thrown);
      }

   }

   /**
    * Returns true when there is no environment or no UI running, so assertions built on it pass;
    * otherwise the environment decides.
    */
   public static boolean assertNotUIThread() {
      ServiceEnv env = get();
      return env != null && env.isRunningUI() ? env.doAssertNotUIThread() : true;
   }

   /**
    * Under tests the error is rethrown wrapped instead of exiting. With a running UI, an account
    * AuthService reports as debugging keeps the process alive and gets an admin message; every
    * other path exits with status -1.
    */
   public static void fatalError(Throwable e) {
      if (EyeInfo.TESTING) {
         throw ExceptionUtil.wrap(e);
      } else {
         Log.fatal(e);
         if (get() != null && get().isRunningUI()) {
            get().emergencyReport(e);
            boolean debugging = AuthService.get().isDebuggingAccount();
            if (!debugging) {
               System.exit(-1);
            } else {
               adminReport("If you were a normal user, you would have been logged out");
            }
         } else {
            System.exit(-1);
         }

      }
   }

   public static ServiceEnv get() {
      return USES_CLIENT_ENV ? clientEnv : contextHolder.get();
   }

   /**
    * With assertions disabled, a missing environment yields false instead of failing.
    */
   public static boolean isEventThread() {
      ServiceEnv env = get();

      assert env != null;

      return env != null ? env.doIsEventThread() : false;
   }

   public static void report(String text) {
      report(new UserException(text, true));
   }

   /**
    * When ALL_REPORTED_EXCEPTIONS_SEVERE is set, anything other than a UserException is rethrown
    * wrapped rather than reported. Errors raised while reporting are logged, not propagated.
    */
   public static void report(Throwable e) {
      if (EyeInfo.ALL_REPORTED_EXCEPTIONS_SEVERE && !(e instanceof UserException)) {
         throw ExceptionUtil.wrap(e);
      } else {
         try {
            ServiceEnv env = get();
            if (env == null) {
               Log.severe(e);
            } else {
               env.doReport(e);
            }
         } catch (Throwable error) {
            Log.severe("Error while reporting " + e.getMessage(), error);
         }

      }
   }

   /**
    * Requires an environment from get(); the base doScale returns the input unchanged.
    */
   public static int scale(int input) {
      return get().doScale(input);
   }

   /**
    * The assertion keeps the environment's client flag consistent with the storage mode; passing
    * null clears whichever slot is in use.
    */
   public static void setEnv(ServiceEnv newEnv) {

      assert newEnv == null || newEnv.isClientEnv() == USES_CLIENT_ENV : newEnv + " should have client set to " + USES_CLIENT_ENV;

      if (USES_CLIENT_ENV) {
         clientEnv = newEnv;
      } else {
         contextHolder.set(newEnv);
      }

   }

   /**
    * The environment is captured on the calling thread before submission, because the pool
    * thread's thread-local starts empty. With USE_ASYNC off the runnable runs synchronously on the
    * caller. Throwables inside the pooled task are logged and not rethrown, so the task completes
    * normally.
    */
   public static void submit(final Runnable r) {
      final ServiceEnv cur = contextHolder.get();
      if (!EyeService.USE_ASYNC) {
         r.run();
      } else {
         executor.submit(new Runnable() {
            public void run() {
               try {
                  if (cur != null) {
                     cur.doAssignToSlaveThread();
                  }

                  r.run();
               } catch (Throwable e) {
                  Log.severe("Error while running " + r, e);
               }

            }
         });
      }
   }

   protected static ServiceEnv getFromContext() {
      return contextHolder.get();
   }

   public void addToLog(StringBuilder b) {
   }

   public boolean doIsEventThread() {
      return false;
   }

   public void emergencyReport(Object obj) {
      Log.warning(obj);
   }

   public Object ensureRef(Long id, EyeType type) {
      throw new IllegalStateException("Not supported");
   }

   /**
    * Reuses the registered service only if it is the requested class, not closed and, for a
    * PageService, still current. Otherwise the old one is removed (errors only logged) and a new
    * no-arg instance is registered. Unlike requireService, the new instance is not started here.
    */
   public final <X extends EyeService> X ensureService(Class<X> service) {
      String type = ServiceUtil.getDefaultTypeName(service);
      EyeService current = this.getService(type);
      if (current != null) {
         if (service.isInstance(current) && !current.isClosed()
               && (!(current instanceof PageService) || ((PageService)current).isCurrent())) {
            return (X) current;
         }

         try {
            this.removeService(current);
         } catch (Throwable e) {
            Log.warning(e);
         }
      }

      try {
         current = service.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
         throw ExceptionUtil.wrap(e);
      }

      this.putService(current);
      return (X) current;
   }

   public String getLabelForId(long id) {
      throw new IllegalStateException("ID lookup not implemented");
   }

   public <TService extends EyeService> TService getService(Class<? extends TService> service) {

      assert service != null;

      return this.getService(ServiceUtil.getDefaultTypeName(service));
   }

   /**
    * Under tests, or for a non-critical service, the wrapped UserException propagates to the
    * caller, which ends the rest of that start pass; a critical service goes to fatalError.
    */
   public void handleInitException(EyeService service, Exception e) {
      UserException ext = new UserException(service + " could not be initialized. See logs for more details", e);
      if (EyeInfo.TESTING) {
         throw ext;
      } else {
         if (service.isCritical()) {
            fatalError(ext);
         } else {
            throw ext;
         }

      }
   }

   public boolean isClosed() {
      return this.closed;
   }

   public boolean isRunningUI() {
      return false;
   }

   /**
    * Only a service that began starting and did not fail during init is closed; the finally
    * unregisters it from both maps even when close throws.
    */
   public final void removeService(EyeService service) {
      try {
         if (service.isStarting() && !service.isErrorOnInit()) {
            service.close();
         }
      } finally {
         globalServices.remove(service);
         this.services.remove(service);
      }

   }

   public final <W extends EyeService> W requireService(Class<? extends W> defaultClazz) {
      return this.requireService(defaultClazz, false);
   }

   /**
    * Synchronizing on the class object serializes concurrent calls for the same class. A
    * registered service with another class and name is replaced through restartService, unless it
    * is ready, replacement is not allowed and assertions are on, which raises an AssertionError.
    * An open service that has not started is started; a missing or closed one is created,
    * registered, then started. An abstract class with no binding fails with a UserException
    * listing the registered keys.
    */
   public final <W extends EyeService> W requireService(Class<? extends W> defaultClazz, boolean allowReplace) {
      synchronized(defaultClazz) {
         String key = ServiceUtil.getDefaultTypeName(defaultClazz);
         EyeService service = this.getService(key);
         if (service != null && !defaultClazz.isInstance(service) && !defaultClazz.getName().equals(service.getName())) {
            if (!allowReplace && !assertionsOff && service.isReady()) {
               throw new AssertionError(defaultClazz.getSimpleName() + " should not replace the active service " + service.getClass().getSimpleName());
            } else {
               return (W) this.restartService(defaultClazz);
            }
         } else {
            if (service != null && !service.isClosed()) {
               if (!service.isStarting()) {
                  // Cleared before start so the service is treated as eager rather than deferred.
                  service.useLazyInit = false;
                  service.start(this);
               }
            } else {
               if (Modifier.isAbstract(defaultClazz.getModifiers())) {
                  throw new UserException("You must include a default binding for " + defaultClazz + " current services are " + this.services.keySet(), false);
               }

               try {
                  this.serviceWatch.mark();
                  service = defaultClazz.newInstance();
                  this.putService(service);
                  service.useLazyInit = false;
                  service.start(this);
               } catch (InstantiationException | IllegalAccessException e) {
                  Throwable t = ExceptionUtil.getRootCause(e);
                  throw new RuntimeException("While creating " + defaultClazz + ", we had a fatal exception", t);
               }
            }

            return (W) service;
         }
      }
   }

   /**
    * Registers and starts the instance only when no local service has its name; global services
    * are not checked, and an existing entry leaves the instance unused.
    */
   public final void requireServiceFromDefault(EyeService instance) {
      EyeService service = this.services.get(instance.getName());
      if (service == null) {
         this.putService(instance);
         instance.useLazyInit = false;
         instance.start(this);
      }

   }

   /**
    * removeService closes and unregisters the old service, so the following requireService finds
    * nothing and builds a fresh instance.
    */
   public final <W extends EyeService> W restartService(Class<? extends W> defaultClazz) {
      String key = ServiceUtil.getDefaultTypeName(defaultClazz);
      EyeService service = this.getService(key);
      if (service != null) {
         this.removeService(service);
      }

      return (W) this.requireService(defaultClazz);
   }

   /**
    * Starts each service, local list first then global, whose useLazyInit matches the flag and
    * which has not begun starting. A failed start goes to handleInitException, which may rethrow
    * and end the pass.
    */
   public void startLazyOrEager(ArrayList<EyeService> services, ArrayList<EyeService> globalServices, boolean lazy) {
      for (EyeService service : services) {
         try {
            if (service.useLazyInit == lazy && !service.isStarting()) {
               service.start(this);
            }
         } catch (Exception e) {
            this.handleInitException(service, e);
         }
      }

      for (EyeService service : globalServices) {
         try {
            if (service.useLazyInit == lazy && !service.isStarting()) {
               service.start(this);
            }
         } catch (Exception e) {
            this.handleInitException(service, e);
         }
      }

      Log.config("Services:" + services, "services");
   }

   /**
    * Services are copied into lists first so registrations made while starting do not disturb
    * iteration. The lazy pass runs before the eager one, and FetchService.get() is called before
    * either.
    */
   public void startServices() {
      FetchService.get();
      ArrayList<EyeService> perServiceTypes = new ArrayList<>();
      perServiceTypes.addAll(this.services.getMap().values());
      ArrayList<EyeService> serviceTypes = new ArrayList<>();
      serviceTypes.addAll(globalServices.getMap().values());
      this.startLazyOrEager(perServiceTypes, serviceTypes, true);
      this.startLazyOrEager(perServiceTypes, serviceTypes, false);
   }

   /**
    * Blocks on ready() for each global service. If the global map changes mid-iteration the whole
    * loop restarts, so services already ready are asked again.
    */
   public void waitForInits() {
      boolean addedNew = true;
      // retry while services are being added concurrently
      while (addedNew) {
         try {
            for(EyeService s : globalServices) {
               s.ready();
            }
            addedNew = false;
         } catch (ConcurrentModificationException e) {
            addedNew = true;
         }
      }

      if (WAIT_FOR_LOCAL_INITS) {
         for(EyeService s : this.services) {
            s.ready();
            System.out.println(s.getName() + " is ready");
         }
      }

      if (!EyeInfo.TESTING) {
         Log.info("Waiting for inits to finish");
      }

   }

   /**
    * A second call only logs and returns. The finally calls setEnv(null) on every path, including
    * the double-close return. If a close throws, the remaining services stay open and the maps are
    * not cleared.
    */
   protected void close() {
      try {
         if (this.closed) {
            Log.severe(new UserException("Why are we closing " + this + " twice?", false));
            return;
         }

         this.closed = true;

         for(EyeService s : this.services) {
            s.close();
         }

         this.services.clear();
         for(EyeService s : this.mothballedServices) {
            s.close();
         }

         this.mothballedServices.clear();
      } catch (Throwable e) {
         Log.severe("Error while closing " + this, e);
         return;
      } finally {
         setEnv(null);
      }

   }

   protected abstract boolean isClientEnv();

   /**
    * An Interupt passes through unchanged; anything else is logged and wrapped in a new Interupt.
    */
   protected Interupt doAdminReport(Throwable throwable) {
      if (throwable instanceof Interupt) {
         return (Interupt)throwable;
      } else {
         Log.report(throwable);
         return new Interupt(throwable);
      }
   }

   protected boolean doAssertNotUIThread() {
      return true;
   }

   /**
    * Binds this environment to the pool thread running a submitted task; valid only in
    * thread-local mode.
    */
   protected void doAssignToSlaveThread() {

      assert !USES_CLIENT_ENV;

      contextHolder.set(this);

      assert get() != null;

   }

   protected abstract void doNextWaitCheck();

   protected void doReport(Throwable e) {
      Log.report(e);
   }

   protected int doScale(int input) {
      return input;
   }

   protected <X extends EyeService> X putService(X service) {
      if (service.isGlobalService()) {
         globalServices.put(service);
      } else {
         this.services.put(service);
      }

      return service;
   }

   protected void setHash(ServiceTask serviceTask) {
   }

   /**
    * If the current service already matches, it is returned. Otherwise the current one is
    * unregistered: it is parked if ready, closed if started but not ready, and just dropped if
    * never started. A parked service of the requested class is reinstated; a parked service of any
    * other class is closed. Example: with A ready, swapping to B parks A and creates B; swapping
    * back parks B (if ready) and reinstates A. Anything not reinstated falls through to
    * requireService.
    */
   final <T extends EyeService> T swapService(Class<T> tClass) {
      String typeName = ServiceUtil.getDefaultTypeName(tClass);
      EyeService currentService = this.getService(typeName);
      if (currentService != null && tClass.isInstance(currentService)) {
         return (T) currentService;
      } else {
         EyeService mothballedService = this.mothballedServices.remove(typeName);
         if (currentService != null) {
            this.services.remove(typeName);
            // keep a ready service aside so it can be swapped back in later
            if (currentService.isStarting()) {
               if (currentService.isReady()) {
                  this.mothballedServices.put(currentService);
               } else {
                  currentService.close();
               }
            }
         }

         if (mothballedService != null) {
            if (tClass.isInstance(mothballedService)) {
               this.services.put(mothballedService);
               return (T) mothballedService;
            }

            if (currentService != null && mothballedService.getClass() != currentService.getClass()) {
               Log.warning("Currently, can only swap between two services of the same type, so closing " + mothballedService + " in order to mothball " + currentService + " in order to use " + tClass.getSimpleName());
            }

            mothballedService.close();
         }

         return this.requireService(tClass);
      }
   }

   /**
    * The local map is checked first, so a local service shadows a global one with the same name.
    */
   private <TService extends EyeService> TService getService(String serviceName) {
      EyeService service = this.services.get(serviceName);
      if (service == null) {
         service = globalServices.get(serviceName);
      }

      return (TService) service;
   }

   static {
      // Lets requireService skip its replacement assertion when assertions are disabled for this
      // class.
      assertionsOff = !ServiceEnv.class.desiredAssertionStatus();
      executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
      contextHolder = new ThreadLocal();
      // The client slot is the default, so get() reads clientEnv until USES_CLIENT_ENV is changed.
      USES_CLIENT_ENV = true;
      clientEnv = null;
   }
}
