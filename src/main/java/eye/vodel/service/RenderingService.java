package eye.vodel.service;

import eye.service.EyeService;
import eye.service.ServiceUtil;
import eye.util.Interupt;
import eye.util.TypedObject;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;

/**
 * This service is different from other services in that it defers the
 * implementation to subclasses. It is registered as a global service.
 */
public abstract class RenderingService extends EyeService {
    public abstract static class AbstractWidgetRenderer<M extends Vodel> extends TypedObject {
    }

    public static RenderingService get() {
        return ServiceUtil.getService(RenderingService.class);
    }

    public static void runOnEventThread(Runnable r) {
        runOnEventThread(r, false, 0);
    }

    /**
     * Runs the given task on the page event thread, where interactive results
     * should be done.
     * <p>
     * If there is no rendering service, the task is not run.
     */
    public static void runOnEventThread(Runnable r, boolean immediateRendering) {
        runOnEventThread(r, immediateRendering, 0);
    }

    public static void runOnEventThread(Runnable r, boolean eager, int msDelay, boolean runOnDeadPage) {
        RenderingService service = get();
        if (service == null) {
            Log.severe("We should not try to run an event thread with no rendering service " + r);
            return;
        }
        assert service != null;
        service.doRunOnEventThread(r, eager, msDelay, runOnDeadPage);
    }

    public static void runOnEventThread(Runnable r, int msDelay) {
        runOnEventThread(r, false, msDelay);
    }

    private static void runOnEventThread(Runnable r, boolean eager, int msDelay) {
        boolean runOnDead = false;
        if (eager) {
            runOnDead = true;
        } else if (!Env.isPageLive()) {
            runOnDead = true;
        }
        runOnEventThread(r, eager, msDelay, runOnDead);
    }

    public RenderingService() {
        setGlobalService(true);
    }

    public boolean ask(String question) {
        report("asked:" + question);
        return true;
    }

    public void canLeavePage(final Runnable after) {
        after.run();
    }

    /**
     * Throws away the page and begins completely anew
     */
    public abstract void doKillPage();

    /**
     * A new page is coming; puts the current page aside before moving on.
     */
    public abstract void doMothballPage();

    /**
     * Restores the page back to a rendered state
     */
    public abstract void doRestorePage();

    public void emergencyReport(Object obj) {
        Log.warning(obj);
    }

    public void lazyReport(Throwable e) {
    }

    /**
     * Runs the refresh event, letting its logic change the model for the UI to
     * then lazy update.
     */
    public void refresh(VodelRefreshEvent event) {
        event.run();
    }

    /**
     * Kick off a rendering from either the current vodel changes or a timer
     */
    public abstract void renderPage();

    public abstract void report(CharSequence msg);

    @Override
    public Interupt report(Throwable e) {
        report(e.getMessage());
        if (e instanceof Interupt)
            return (Interupt) e;
        return new Interupt(e);
    }

    /**
     * Runs stuff that does not affect the UI on the rendering thread. Stuff
     * that might affect the UI should execute in an event thread instead.
     */
    public void runOnRenderingThread(Runnable r) {
        runOnRenderingThread(r, true);
    }

    public abstract void runOnRenderingThread(Runnable r, boolean foreground);

    /**
     * Send the dialog to the back of the dialog stack and hide it. Does
     * nothing by default.
     */
    public void sendToBack() {
    }

    public abstract void updatePage(boolean updating);

    protected abstract void doRunOnEventThread(final Runnable r, boolean eager, int msDelay, boolean runOnDeadPage);
}
