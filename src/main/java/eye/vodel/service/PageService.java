/*
 * Ties a client-side service to the page that was shown when start ran. start records the page
 * hash from the current Env, and isCurrent compares that hash with the one Env reports now.
 * checkStatus cancels a task and throws Interupt once the page hash has moved on or the page is
 * gone or killed. The constructor refuses to run unless the client env is in use.
 */
package eye.vodel.service;

import eye.service.EyeService;
import eye.service.IsLocalService;
import eye.service.ServiceEnv;
import eye.service.ServiceTask;
import eye.util.Interupt;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

/**
 * A client side service bound to the page that was current when it was
 * started. It stays current only while that page is still shown.
 */
public abstract class PageService extends EyeService implements IsLocalService {

  /**
   * Hash of the page captured in start; it keeps the default 0 until start runs.
   */
  private int pageHash;

  public PageService() {
    if (!ServiceEnv.USES_CLIENT_ENV)
      throw new IllegalStateException("A page service such as " + this
          + " cannot be created on the server unless testing, in which case, make legal true");
  }

  @Override
  public boolean isCurrent() {
    return Env.get() != null && Env.getPage() != null && Env.getPageHash() == pageHash;
  }

  public boolean isCurrent(ServiceTask startedFromTask) {
    return isCurrent() && (startedFromTask == null || !startedFromTask.isCancelling());
  }

  @Override
  public void start(final ServiceEnv serviceEnv) {
    Env env = (Env) serviceEnv;
    assert env == Env.get() : this + " should be pased on the current env";
    pageHash = Env.getPageHash();
    super.start(env);
  }

  @Override
  protected void checkStatus(ServiceTask serviceTask) {
    PageVodel page = Env.getPage();
    // Compares against the hash the task itself recorded, not this service's field, so each task
    // is judged by the page it began on.
    if (Env.getPageHash() != serviceTask.currentHash || page == null || page.killed) {
      serviceTask.ensureCanceled();
      throw new Interupt(serviceTask + " is on wrong page");
    }
    super.checkStatus(serviceTask);
  }
}
