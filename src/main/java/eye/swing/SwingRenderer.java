package eye.swing;

import eye.swing.widget.EyePanel;
import eye.util.ExceptionUtil;
import eye.util.Interupt;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.service.RenderingService;

import java.awt.Color;

import javax.swing.JComponent;

/**
  * Base class for swing renderers.
  */
abstract public class SwingRenderer<GVodel extends Vodel, GComponent extends JComponent>
         extends RenderingService.AbstractWidgetRenderer<GVodel> 
         implements Cloneable {

  public GVodel vodel;
  public GComponent component;
  

  public static void setDebugBorder(JComponent component) {
    EyePanel.setDebugBorder(component);
  }
  
  public static void setDebugBorder(JComponent component, Color color) {
    EyePanel.setDebugBorder(component, color);
  }

  public final SwingRenderer copy() {
    try {
      return (SwingRenderer) clone();
    } catch (CloneNotSupportedException e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  
  /** If a renderer requires a specific servce it should overide this method */
  public SwingRenderingService getService() {
    return SwingRenderingService.get();
  }

  abstract protected void createWidget();


  public void kill() {
    component = null;
    vodel = null;
  }

  public final JComponent renderWidget(GVodel vodel, SwingRenderingService service)  throws Exception {
      // TODO get rid of service
      // this provides a central error handler
      try {

        assert this.vodel == null;

        this.vodel = vodel;

        assert vodel.isLive();
        createWidget();  // Invoke it

        if (!vodel.isLive()) {

          Log.config("Interupting due to "+ vodel +"death", "control.flow");            // TODO: need to fix
          throw new Interupt(); // and the vodel gets killed somehow
        }

        addHandlersToVodel(this, vodel);

        // set the vodels widget, ...
        assert vodel.isLive() ;

        // the name is used to aid debugging
        if (component != null) {
          component.setName(vodel.getLabel());
          vodel.setWidget(component);
        }

        else {
          if (vodel.getWidget() == null)
          Log.warning(vodel +" should have a widget assigned");
        }
      } catch (Exception e) {
        if (e instanceof RuntimeException) throw e;

        throw new RuntimeException("While running "+ getType() +"renderer",e);
      }

    return this.component;
  }

  public void report(String s) {
    getService().report(s);
  }

  public void report(Throwable t) {
    getService().report(t);
  }

  // TODO: this should be an attribute of the rendering service. not  a free class
  // which forces is to also be free and non-service specific.
  protected final void addHandlersToVodel(Object target, GVodel vodel) {
    if (target instanceof ValueChangeEvent.ValueChangeHandler) {
      SwingValueChangeHandler handler = new SwingValueChangeHandler();
      handler.myHandler = (ValueChangeEvent.ValueChangeHandler) target;
      ((ValueChangeEvent.HasValueChangeHandlers) vodel).addValueChangeHandler(handler);
    }

    if (target instanceof VodelRefreshEvent.VodelRefreshHandler) {
      vodel.addVodelRefreshHandler( (VodelRefreshEvent.VodelRefreshHandler) target);
    }
  }

  /** Return the vodels widget. If none exists, it is RenderedViaService via the service.*/
  protected JComponent ensureWidget(Vodel child) {
    JComponent w;

    if (child.getWidget() != null) {
      w = (JComponent) child.getWidget();
    }
    else {
      w = renderChild(child);
    }

    return w;
  }

  @Override
  protected String getTypeSuffix() {
    return "J";
  }

  /**
   *  Called immediately after Widget has been added to the panel, but before the setVisible(true) has been called.
   */
  protected void paint() {

  }

  protected JComponent renderChild(int i) {
    return getService().renderVodel(vodel.getChild(i));
  }

  protected JComponent renderChild(String name) {
    Vodel childVodel = Env.require(name);
    assert childVodel.getParent() == vodel : vodel + " should be a child of "+ vodel;
    return getService().renderVodel(childVodel);
  }

  protected JComponent renderChild(Vodel child) {
    assert child.isDescendantOf(vodel) : child + " should only be rendered by an anscestor. Its parent is "
        + vodel.getParent() + " it is being rendered by " + vodel;

    return getService().renderVodel(child);
  }

 private static class SwingValueChangeHandler implements ValueChangeEvent.ValueChangeHandler, Runnable {
   private ValueChangeEvent myEvent;

   ValueChangeEvent.ValueChangeHandler myHandler;

   @Override
   public void onVodelChange(ValueChangeEvent e) {

     /*
       The swing event thread is baiscally running asyncExec, but all the time.
       So if we launch something the run later, we will get a chunk of code in the middle of some other swing event.
       So, we just paseus this in place.

      */
     myEvent = e;
     Env.getRenderingService().runOnRenderingThread(this, false);
   }

   @Override
   public void run() {
     myHandler.onVodelChange(myEvent);
   }

 }



}
