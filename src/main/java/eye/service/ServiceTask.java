/*
 * Runs one named unit of work for an EyeService under that service's per-name lock, tracking
 * whether it started, was cancelled or finished. submit hands the task to the service's lazy path
 * and keeps the returned Future, or to its eager path with a supplied Future. A name containing
 * "!" first cancels the task holding the lock. run takes the lock in begin, executes runTask and
 * releases the lock in finishTask; a throwable cancels the task and is then rethrown, reported or
 * logged. After a task named "init" or "update!" finishes, the service's pending work runs.
 */
package eye.service;

import eye.EyeInfo;
import eye.swing.SwingRenderingService;
import eye.transfer.HttpRequestRegistry;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.NamedObject;
import eye.util.ReflectUtil;
import eye.util.logging.Log;

import java.util.concurrent.Future;

public abstract class ServiceTask extends NamedObject implements Runnable {
   final EyeService eyeService;
   Future myFuture;
   public int currentHash;
   private boolean started;
   private boolean canceled = false;
   /**
    * Set at the start of cancel, so a second call only logs a warning.
    */
   boolean startedCancel = false;
   boolean done;
   /**
    * Set when begin runs and shown by toString.
    */
   long timestamp;
   private Thread taskThread;

   public ServiceTask(EyeService eyeService, String name) {
      this.eyeService = eyeService;
      this.setName(name);
   }

   /**
    * Meant for assert statements. It checks that the service's task for this name is this task and
    * that the current thread holds the lock, then returns whether this task is the lock's owner.
    */
   public boolean assertHasLock() {

      assert !this.canceled : "Why are we asking about a canceled lock of " + this;

      assert !this.done : "Why are we asked for a lock when we are done?";

      EyeService.MyLock lock = this.eyeService.getLock(this.getName());
      ServiceTask current = this.eyeService.getTask(this.getName());
      if (current != null) {

         assert current.equals(this) : current + " should be " + this;

      } else {

         assert false : this + " should not have a null lock";

      }

      assert lock.isLocked();

      assert lock.isLockedByCurrent();

      return this == lock.current;
   }

   /**
    * Unlocks only if this task started and still owns the lock, cancels the Future with
    * interruption, and interrupts any HTTP request registered for the task's thread. canceled is
    * set last; isCancelling already reports true via startedCancel while cancel runs.
    */
   public void cancel() {
      if (this.startedCancel) {
         Log.warning(new IllegalStateException("Started cancel already " + this));
      } else {
         this.startedCancel = true;
         if (this.canceled) {
            Log.maybeAssert("Calling cancel on already canceled task " + this);
         } else if (this.done) {
            Log.maybeAssert("Calling cancel on completed task " + this);
         } else {
            if (this.started) {
               EyeService.MyLock lock = this.eyeService.getLock(this.getName());
               if (this == lock.current) {
                  lock.unlock();
                  this.eyeService.configControl("canceled");
               } else {
                  Log.warning(
                     new IllegalStateException("How come " + this + " doesn't own its own lock?" + "My lock:" + lock.current + " vs " + lock));
               }
            }

            if (this.myFuture != null) {
               try {
                  this.myFuture.cancel(true);
                  this.eyeService.configControl("request cancelation");
               } catch (Throwable e) {
                  Log.config(e, new String[]{"control.flow"});
               }
            }

            this.myFuture = null;
            HttpRequestRegistry.interupt(this.taskThread);
            this.canceled = true;
         }
      }
   }

   /**
    * Does nothing when the lock is free and unowned, the task is cancelled or done, and no Future
    * is pending. Otherwise it only warns if another task owns the lock, cancels a task not yet
    * cancelled or done, or force-unlocks a half-cancelled task and marks it cancelled. All errors
    * are only logged.
    */
   public void ensureCanceled() {
      try {
         EyeService.MyLock lock = this.eyeService.getLock(this);
         if (lock.isLocked() || lock.current != null || !this.canceled && !this.done || this.myFuture != null) {
            if (lock.current != null && lock.current != this) {
               Log.warning("how did we get two update tasks?");
            } else if (!this.canceled && !this.done && !this.startedCancel) {
               this.cancel();
            } else if (this.done) {
               Log.warning("This was done before it could be canceled.");
            } else {
               Log.warning(this + " is in weird state, should have been canceled or done");

               try {
                  lock.unlock();
               } catch (Throwable ignored) {
               }

               this.myFuture = null;
               this.canceled = true;
            }
         }
      } catch (Throwable e) {
         Log.severe(e);
      }

   }

   public boolean isCancelling() {
      return this.canceled || this.startedCancel || this.myFuture != null && this.myFuture.isCancelled();
   }

   /**
    * A "!" anywhere in the name, as in "update!", makes submit cancel the task currently holding
    * the lock.
    */
   public boolean isCancelPrevious() {
      return this.getName().contains("!");
   }

   public boolean isDone() {
      return this.done || this.canceled;
   }

   /**
    * Returns at once if cancellation has begun. begin acquires the lock that finishTask releases,
    * so a throw between them leaves the release to cancel. On failure an uncancelled task is
    * cancelled first. An Interupt is then rethrown, and everything is rethrown in synchronous
    * severe mode. Otherwise unexpected errors go to the rendering service and expected ones to
    * ServiceEnv.report; failures of tasks already cancelled are only logged.
    */
   public final void run() {
      try {
         if (this.isCancelling()) {
            this.eyeService.configControl("canceled before run");
            return;
         }

         this.taskThread = Thread.currentThread();
         this.eyeService.configControl("begin  " + this.getName());
         this.begin();
         this.eyeService.fineControl("Start run task " + this.getName());

         assert this.assertHasLock();

         this.runTask();
         this.eyeService.fineControl("Finished run task " + this.getName());
         this.eyeService.checkStatus(this);

         assert this.assertHasLock();

         this.finishTask();
      } catch (Throwable t) {
         if (this.done) {
            Log.warning("How did we get here with " + this, t);
         } else {
            if (!this.canceled) {
               try {
                  if (!this.startedCancel) {
                     this.cancel();
                  }
               } catch (Throwable ignored) {
               }

               if (t instanceof Interupt) {
                  throw (Interupt)t;
               }

               if (EyeInfo.ALL_REPORTED_EXCEPTIONS_SEVERE && !EyeService.USE_ASYNC) {
                  throw ExceptionUtil.wrap(t);
               }

               if (!ExceptionUtil.isExpected(t)) {
                  Log.warning("Finished with error " + this.getName() + "using " + ReflectUtil.getCallingMethod(), t);
                  SwingRenderingService.get().report(t);
               } else {
                  ServiceEnv.report(t);
               }
            } else {
               Log.config("We already canceled " + this, t, new String[]{"control.flow"});
            }
         }
      }

   }

   public synchronized void submit() {
      this.submit(null);
   }

   /**
    * setHash runs first and does nothing in the base environment. With no eager Future and
    * USE_ASYNC on, the service schedules the task and its Future is kept so cancel can stop it.
    * Otherwise the given Future, possibly null, is stored, the eager path runs, and any throwable
    * goes to onThrowable.
    */
   public void submit(Future eagerFuture) {
      ServiceEnv.get().setHash(this);
      EyeService.MyLock myLock = this.eyeService.getLock(this);
      if (myLock.current != null && this.isCancelPrevious()) {
         myLock.current.cancel();
      }

      if (eagerFuture == null && EyeService.USE_ASYNC) {
         this.eyeService.fineControl("Submitting task " + this.getName());
         this.myFuture = this.eyeService.doSubmitLazy(this);
      } else {
         try {
            this.myFuture = eagerFuture;
            this.eyeService.doSubmitEager(this);
         } catch (Throwable e) {
            this.eyeService.onThrowable(e);
         }
      }
   }

   public String toString() {
      return this.getName() + "." + this.eyeService.getClass().getSimpleName() + "(" + this.timestamp + ")";
   }

   protected abstract void runTask();

   /**
    * started is set only after the lock is held, and cancel uses it to decide whether to unlock.
    * In async mode the pool can start the task before doSubmitLazy returns and myFuture is stored,
    * so begin waits 100 ms before asserting the Future is set.
    */
   private void begin() throws InterruptedException {
      this.eyeService.checkStatus(this);
      this.timestamp = System.currentTimeMillis();
      EyeService.MyLock lock = this.eyeService.getLock(this);
      lock.lock(this);
      this.started = true;
      this.eyeService.checkStatus(this);

      assert this.assertHasLock();

      if (EyeService.USE_ASYNC && this.myFuture == null) {
         Thread.sleep(100L);

         assert this.myFuture != null;

      }

      assert this.assertHasLock();

   }

   /**
    * done is set before the lock is released, so a later cancel only logs. If unlocking fails, the
    * error goes to adminReport and pending work is not run.
    */
   private void finishTask() {

      assert !this.done;

      assert !this.canceled;

      this.done = true;
      // The queued-thread check runs only with control-flow config logging on; the finished
      // message appears if other threads wait on the lock or fine logging is enabled.
      if (Log.isConfig("control.flow")) {
         EyeService.MyLock myLock = this.eyeService.getLock(this.getName());
         boolean nMore = myLock.hasQueuedThreads();
         if (nMore || Log.isFine("control.flow")) {
            this.eyeService.configControl("finished task <" + this + ">");
         }
      }

      try {
         this.myFuture = null;
         EyeService.MyLock lock = this.eyeService.getLock(this);

         assert lock.current == this;

         lock.unlock();
      } catch (Throwable e) {
         ServiceEnv.adminReport(e);
         return;
      }

      if (this.getName().equals("init") || this.getName().equals("update!")) {
         this.eyeService.runPending();
      }

   }
}
