package eye.vodel;

import eye.service.ServiceEnv;
import eye.swing.AbstractView;
import eye.swing.Sizes;
import eye.swing.SwingRenderingService;
import eye.util.ExceptionUtil;
import eye.util.NamedObject;
import eye.util.ObjectUtil;
import eye.util.UserException;
import eye.util.charactoristic.Focusable;
import eye.util.collection.ListUtil;
import eye.util.event.AbstractEyeEvent;
import eye.util.event.HandlerManager;
import eye.util.event.HandlerRegistration;
import eye.util.event.HasHandlers;
import eye.util.event.handler.AlertEvent;
import eye.util.logging.Log;
import eye.vodel.event.VodelRefreshEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JComponent;

/**
 * Base class for all objects that can be later registered within the Env and and possibly contain child Vodels
 * <p/>
 * A Vodel knows how to handle four events:
 * <p/>
 * 1) refresh changes (so change displays accordingly)
 * 2) remove children (which may involve cleaning up parent related objects as well)
 * 3) remove itself from a vodel (um, delete?)
 * 4) remove itself from {@link Env} global registration, if necessary, {@link #setName(String)} should handle this
 */
public abstract class Vodel extends NamedObject implements Iterable<Vodel>, HasHandlers,
        VodelRefreshEvent.HasVodelRefreshHandlers, AlertEvent.HasAlertHandlers, Cloneable {

  /**
   * When a Vodel is rendered, it will have a widget.
   *
   * To clean memory issues and just speed things up too...we basically null the
   * widget and recursively all the children to null and thus all their data.
   */
  public static boolean CLEAN_MEMORY = true;

  /**
   * normally you cannot kill a global Vodel as only page parts can be safely
   * killed
   */
  public static boolean CAN_KILL_GLOBAL = false;

  // //////////////////////////////////////////////////////////////////////////////
  //
  // Privates
  //
  // //////////////////////////////////////////////////////////////////////////////
  private final static NormalizeVisitor normalizeVisitor = new NormalizeVisitor();

  // if local, then no name and not registered with Env
  private boolean isLocal = false;

  /**
   * So, if you reset the page, that does not restore the global vodels! They
   * must come from somewhere.
   */
  public boolean global;

  // /
  // / Children are IMPLICITLY maintained THE infamous PARENT hierarchy.
  // / If nested Forms are not wanted! This may come back to get you
  // / if there is any nesting.
  Vodel parent;
  // //////////////////////////////////////////////////////////////////////////////
  //
  // These should be moved to a "SwingVodel", as they are specific to one view
  // rendering service
  //
  // //////////////////////////////////////////////////////////////////////////////
  // / widget is needed to generate events. This is the inter-leaving of
  // / the generic view with the model tree that needs to get pruned
  // / independently!
  private transient Object widget;
  private String label;
  private boolean hidden;
  private int lastRemovedIndex;
  private Boolean disabled;
  private Boolean readOnly;
  private Boolean neverRendered; // in backstage for forever
  /**
   * Have normalized the vodel tree.
   */
  private boolean normalized;
  private String toolTip;
  // //////////////////////////////////////////////////////////////////////////////
  //
  // Publics
  //
  // //////////////////////////////////////////////////////////////////////////////
  // / whether this vodel has been killed
  public boolean killed;
  // / events
  transient List<HandlerRegistration> widgetRegistrations = new ArrayList<HandlerRegistration>();
  @SuppressWarnings("unchecked")
  transient Children<Vodel> children = new Children();
  transient HandlerManager handlerManager = new HandlerManager(this);
  private int pageHash;

  public Vodel() {
  }

  /**
   * Add a new child at index.
   * The new child is automatically added as a child of this Vodel.
   * The child's new index is also automatically set to the location specified.
   */
  public void add(int index, final Vodel child) {
    this.checkDead();

    assert child != null : this + " cannot add a null child to itself";

    // assure no cycles

    for (Vodel parent = this; parent != null; parent = parent.getParent()) {
      // This walks every ancestor, including this vodel, so a vodel cannot become its own
      // descendant. Like the duplicate check below, it runs only when assertions are enabled.
      assert parent != child : child.toPrettyString() + " may not be added to " + this
              + " because it is an ancestor/parent";
    }
    assert !children.list.contains(child) : child + " cannot be added twice";

    // if there is a parent...its finally time for
    // her to find another home (not unneeded, necessary.
    if (child.parent != null) {
      // The child leaves its old parent before adoption, so it is never listed under two parents.
      // The old parent's lastRemovedIndex is updated, which keeps a traversal running there
      // consistent.
      child.parent.remove(child);
    }

    assert isAllowed(child) : "Child " + child + " may not be added to " + this;

    // finally...
    this.children.adopt(index, child);

    // A child added to an already normalized tree is normalized at once, so it gets its name and
    // page hash like the rest of the tree.
    if (this.normalized) {
      child.normalize();
    }

    this.onAdd(index, child);
  }

  public final <S extends Vodel> S add(S child) {
    add(-1, child);
    return child;
  }

  /**
   * Add all children to the end of this vodel, in order.
   */
  public final void add(Vodel... children) {
    for (final Vodel child : children) {
      add(child);
    }
  }

  public void addAfter(Vodel child, Vodel newChild) {
    // If child is not present, indexOf gives -1, so newChild is inserted at position 0.
    add(children.indexOf(child) + 1, newChild);
  }

  public HandlerRegistration addAlertHandler(AlertEvent.AlertHandler handler) {
    return addHandler(handler, AlertEvent.AlertHandler.class);
  }

  public HandlerRegistration addVodelRefreshHandler(
          VodelRefreshEvent.VodelRefreshHandler handler) {
    return addHandler(handler, VodelRefreshEvent.TYPE);
  }

  public <X extends Vodel> List<X> castChildren() {
    return (List<X>) children.list;
  }

  public void checkDead() {
    if (this.killed) {
      throw new IllegalStateException("Should not be accessing a dead vodel: " + this
              + "is global:" + this.isGlobal());
    }
  }

  /**
   * May only be called on non-global vodels
   */
  public void clearWidget() {
    checkDead();
    assert !isGlobal();
    // The recorded widget handlers are removed and the view torn down. Global children are skipped
    // and keep their widgets.
    if (this.widget != null) {
      for (final HandlerRegistration reg : this.widgetRegistrations) {
        reg.removeHandler();
      }
      this.widgetRegistrations.clear();
      // FIXME: is this doing any good?
      if (CLEAN_MEMORY) {
        if (widget instanceof AbstractView) {
          ((AbstractView)widget).clear();
        } else if (widget instanceof JComponent) {
          SwingRenderingService.get().killWidget((JComponent) widget);
        }
      }
      this.widget = null;
    }
    for (int i = 0; i < this.children.size(); i++) {
      final Vodel child = this.children.get(i);
      if (!child.isGlobal()) {
        child.clearWidget();
      }
    }
  }

  @SuppressWarnings("unchecked")
  public <MyModel extends Vodel> MyModel copy() {
    try {
      // The clone shares every field with this vodel, so tree, handler and widget state are
      // replaced below to keep the copy detached.
      final MyModel model = (MyModel) this.clone();
      // get rid of these, we should NEVER need to clone children
      // of handlers, if so, call them explicitly!!!
      model.children = model.new Children<Vodel>();
      model.parent = null;
      model.handlerManager = new HandlerManager(model);
      model.widgetRegistrations = new ArrayList<HandlerRegistration>();
      ((Vodel) model).widget = null;
      // The raw name is set so the copy is not registered in Env under this vodel's name.
      model.setRawName(this.getName());
      model.setLocal(this.isLocal());
      return model;
    } catch (final CloneNotSupportedException e) {
      throw ExceptionUtil.wrap(e);
    }
  }

  /**
   * Utility for properly adding and naming a child.
   * This is used where one page part may need a naming family, but only the parent page part should be registered by name
   * If passed in child created Vodel locally, is set to a local Vodel
   */
  public <X extends Vodel> X createPart(String partName, Vodel part) {
    // The local flag is set before naming, so a part of a local vodel is never registered. For
    // example, parent "order" and part "total" give "order-total". A parent with no name gives
    // "null-total".
    part.setLocal(isLocal());  // local setting matches parent setting
    part.setName(getName() + "-" + partName);
    part.setReadOnly(true);
    add(part);
    return (X) part;
  }

  public void fireEvent(AbstractEyeEvent<?> event) {
    handlerManager.fireEvent(event);
  }

  public <W extends Vodel> W getChild(int i) {
    return (W) this.children.get(i);
  }

  public int getChildCount() {
    if (this.children == null) {
      return 0;
    } else {
      return this.children.size();
    }
  }

  public Children getChildren() {
    checkDead();
    return this.children;
  }

  public int getHandlerCount(Class<? extends EventListener> type) {
    return handlerManager.getHandlerCount(type);
  }

  /**
   * Get my index location on the parent (boring search)
   */
  public int getIndex() {
    if (getParent() == null) {
      return -1;
    } else {
      return getParent().children.indexOf(this);
    }
  }

  public String getLabel() {
    return this.label;
  }

  public <W extends Vodel> W getLastChild() {
    if (this.children.size() == 0) {
      return null;
    }
    return (W) this.children.get(this.children.size() - 1);
  }

  public <W extends Vodel> W getParent() {
    return (W) this.parent;
  }

  /**
   * Gets the root of the Vodel heirarchy. For persistent Vodels, that is the Page
   */
  public PageVodel getRootVodel() {
    return Env.getPage();
  }

  public String getToolTip() {
    // A non-global vodel with no parent returns placeholder text instead of its tool tip.
    if (!isGlobal() && getParent() == null) {
      return "bad tool tip." + getName() + " should no longer be visible";
    } else {
      return toolTip;
    }
  }

  /**
   * Note that this can be ANY object at all, it is not necessarily
   * a gwt widget.
   */
  public <W> W getWidget() {
    this.checkDead();
    return (W) this.widget;
  }

  public boolean hasChildren() {
    return this.children.size() > 0;
  }

  public boolean isCurrent() {
    // A page hash of 0 means the vodel was never normalized, and it counts as current on any page.
    final boolean currentPage = this.pageHash == 0
            || Env.getPageHash() == this.pageHash;
    return currentPage && this.isLive();
  }

  public final boolean isDead() {
    return this.killed;
  }

  /**
   * Is some vodel a descendant of the vodel at root.
   */
  public boolean isDescendantOf(Vodel vodel) {
    Vodel currentVodel = this;
    while (currentVodel != null) {
      if (currentVodel == vodel) {
        return true;
      }
      currentVodel = currentVodel.getParent();
    }
    return false;
  }

  /**
   * Enabled is just a boolean switch the developer can control.
   */
  public boolean isEnabled() {
    if (this.disabled != null) {
      return !this.disabled;
    }
    // A null disabled means inherit from the parent. A root vodel is enabled.
    return parent == null ? true : parent.isEnabled();

  }

  public boolean isGlobal() {
    return this.global;
  }

  public boolean isLastChild() {
    if (getParent() == null) {
      throw new IllegalStateException(
              this
                      + " has no parents, so cannot ask if it is the last child");
    }
    List<Vodel> children = getParent().children.list;
    return children.get(children.size() - 1) == this;
  }

  public boolean isLive() {
    return !this.killed;
  }

  public final boolean isLocal() {
    return isLocal;
  }

  public Boolean isNeverRendered() {
    this.checkDead();
    if (this.neverRendered != null) {
      return this.neverRendered;
    }
    // A null value inherits from the parent. A root vodel is rendered.
    return parent == null ? false
            : parent.isNeverRendered();
  }

  public boolean isNormalized() {
    return normalized;
  }

  public boolean isOnlyChild() {
    this.checkDead();
    // no parent, this is as good as only...
    return this.parent == null || this.parent.getChildCount() == 1;
  }

  public boolean isReadOnly() {
    this.checkDead();
    if (this.readOnly != null) {
      return this.readOnly.booleanValue();
    }
    // NO parental contracts.
    if (this.parent == null || this.parent instanceof DataVodel) {
      return false;
    }
    return this.parent.isReadOnly();
  }

  /**
   * Registered is somewhat of a misnomer, as it is more like (isRegistered and
   * does not need to be rendered)...Both registered= you can possibly
   * refer to me later(remember!) and (this is a latin root word)...must be
   * isLive
   */
  public final boolean isRegistered() {
    this.checkDead();
    // A vodel is registered only if it is non-local, named, on the current page and not killed.
    return !this.isLocal && this.getName() != null && this.isCurrent();
  }

  public boolean isRendered() {
    this.checkDead(); // do not try to render a dead component!
    return this.widget != null;
  }

  public boolean isTermDisabled() {
    return disabled == Boolean.TRUE;
  }

  public boolean isVisible() {
    this.checkDead();
    return !hidden;
  }

  /**
   * Get the children of this Vodel.
   */
  @Override
  public Iterator<Vodel> iterator() {
    this.checkDead();
    return this.children.iterator();
  }

  /**
   * Release the vodels children.
   * Also cleans up the name (this vodel may no longer be global)
   * This vodel should be a young orphan once this completes
   */
  public void kill(boolean recurseChildren) {
    if (this.killed) {
      return;
    }
    if (this.isGlobal() && !CAN_KILL_GLOBAL) {
      throw new IllegalStateException("Killed global vodel:" + this);
    }

    // The vodel is detached first, so the parent's list no longer holds a vodel that is about to
    // be killed.
    if (this.parent != null) {
      parent.remove(this); // relink and rename
      assert this.parent == null;
    }

    // no longer going to be current or accesible!
    // rename
    if (this.isRegistered()) {
      // The name is released before killed is set, because isRegistered() calls checkDead() and
      // would throw once this vodel is marked dead.
      setName(null);
    }
    assert !this.killed;
    // EVEN if recursing we must let the global children know that they are orphans
    if (recurseChildren) {
      // In both branches global children are only detached, never killed. With recursion,
      // non-global children are killed with their whole subtree.
      children.removeAll(true);
    } else {
      children.removeAll(false);
    }

    handlerManager.kill();
    // I am DEAD, dead, dead, dead
    this.killed = true;
    // Save memory, death knell
    this.widgetRegistrations = null;
    this.widget = null;
    // After this, getChildCount() returns 0 through its null check.
    this.children = null;    // kill children, and we need to clear parents list
    this.parent = null;
  }

  /**
   * Makes a local copy of this vodel.
   */
  @SuppressWarnings("unchecked")
  public <MyModel extends Vodel> MyModel mirror() {
    MyModel model = (MyModel) copy();
    // Making the copy local keeps it out of Env registration.
    model.setLocal(true);
    return model;
  }

  /**
   * Go do any work and modifications necessary to set up this term
   * as having a valid parent and an ability to be rendered.
   */
  public final void normalize() {
    checkDead();
    children.visit(normalizeVisitor);
  }

  public Vodel previousSibling() {
    final int myIndex = this.getIndex();
    if (myIndex == 0) {
      Log.info(parent.toPrettyString());
      throw new IllegalStateException(this + " must have a previous sibling");
    }
    return parent.getChild(myIndex - 1);
  }

  /**
   * Notify others that we may need to be rerendered.... Only works if we have
   * been rendered at least once and that is determined by
   * isRendered. There was a strong sense that if the rendered object needed
   * to be refreshed why on earth would we not be rendered yet?
   */
  public final void refresh(final String propName) {
    refresh(propName, null);
  }

  /**
   * Notify others that we may need to be rerendered.... Only works if we have
   * been rendered at least once and that is determined by
   * isRendered. There was a strong sense that if the rendered object needed
   * to be refreshed why on earth would we not be rendered yet?
   */
  public void refresh(final String propName, final Object propValue) {
    this.checkDead();
    // Unrendered vodels send no refresh event. The skip is logged under "server.update".
    if (isRendered()) {
      final VodelRefreshEvent event = new VodelRefreshEvent(propName,
              propValue, this);
      Env.getRenderingService().refresh(event);
    } else {
      Log.fine(this + " did not refresh " + propName + " as it is not rendered",
              "server.update");
    }
  }

  /**
   * Remove child at i.
   * See {@link #remove(Vodel)} for additional details.
   */
  public final void remove(final int index) {
    this.checkDead();
    Vodel child = children.list.get(index);
    remove(child);
  }

  public boolean remove(final Vodel child) {
    this.checkDead();
    child.parent = null;
    // The position is recorded for process() so that a traversal in progress can step back.
    this.lastRemovedIndex = this.children.list.indexOf(child);
    assert this.lastRemovedIndex != -1 : "Cannot remove" + child + " from " + this
            + ", as it wasn't a child to begin with";

    boolean result = children.list.remove(child);
    assert result : child + " should be a child of  " + this;
    return true;
  }

  /**
   * Remove me from my parent, if I have one.
   */
  public final boolean removeFromParent() {
    if (parent != null) {
      return parent.remove(this);
    }
    return false;
  }

  /**
   * Remove a handler for a given type.
   */
  public final <H extends EventListener> void removeHandler(final H handler,
                                                            Class<H> handlerType) {
    handlerManager.removeHandler(handlerType, handler);
  }

  /**
   * Replace currentChild with newChild at the same index.
   */
  public final void replace(final Vodel currentChild, final Vodel newChild) {
    // The index is taken before removing, so newChild lands in exactly the old child's position.
    final int index = children.list.indexOf(currentChild);
    assert index != -1;

    remove(currentChild);
    add(index, newChild);
  }

  public void replaceWith(Vodel vodel, boolean stealName) {
    assert getParent() != null;
    getParent().replace(this, vodel);
    // This runs after the replace. The name is freed with setName(null) before it is given to
    // vodel, because setName rejects a name that Env still holds.
    if (stealName && isRegistered()) {
      String name = getName();
      setName(null);
      vodel.setName(name);
      // If vodel was local, setName only stored the raw name, and switching it to non-local is
      // what registers it. If vodel was already non-local, this call does nothing.
      vodel.setLocal(false);
    }
  }

  public final void reportErrorMessage(String message) {
    fireEvent(new AlertEvent(message, true));
    // Errors also go to the rendering service, while success messages are only fired as events.
    Env.getRenderingService().report(message);
  }

  public final void reportResetMessage() {
    fireEvent(AlertEvent.CLEAR);
  }

  public final void reportSuccessMessage(String message) {
    fireEvent(new AlertEvent(message, false));
  }

  public void requestFocus() {
    // A widget that is not Focusable makes this cast throw a ClassCastException.
    Focusable widget = (Focusable) getWidget();
    if (widget == null) {
      ServiceEnv.adminReport(this + " has no view so cannot be focused on");
    } else {
      widget.requestFocus();
    }
  }

  /**
   * Return assertion if null
   */
  public String requireLabel() {
    assert assertRequired("label", label);
    return label;
  }

  /**
   * Return assertion if null
   */
  public String requireName() {
    assert assertRequired("name", getName());
    return getName();
  }

  public void setEnabled(boolean enabled) {
    // The change is measured against the effective value, which may be inherited. The explicit
    // value is always stored, so afterwards this vodel no longer inherits enabled from its parent.
    final boolean changed = enabled != isEnabled();
    this.disabled = !enabled;
    if (changed) {
      this.refresh("enabled", enabled);
    }
  }

  public void setLabel(String label) {
    if (!ObjectUtil.equals(label, this.label)) {
      this.label = label;
      refresh("label", label);
    }
  }

  public void setLocal(boolean isLocal) {
    if (isLocal == this.isLocal) {
      return;
    }
    // Going local drops any Env registration. Going non-local registers only a named, non-global
    // vodel. The flag changes after the Env call.
    if (isLocal) {
      if (getName() != null) {
        Env.deregister(this);
      }
    } else {
      // not going to be local, but is non-null and NOT
      // global
      if (getName() != null && !global) {
        Env.register(this);
      }
    }
    this.isLocal = isLocal;
  }

  public void setName(String newName) {
    final String oldName = this.getName();
    // Local vodels only store the name and never touch Env registration.
    if (isLocal()) {
      this.setRawName(newName);
      return;
    }
    // no need to do anything...
    if (ObjectUtil.equals(oldName, newName)
            || (newName == null && oldName == null)) {
      return;
    }
    // A name held by another live vodel is refused. Renaming to the name already held returned
    // early above.
    if (newName != null && Env.get(newName) != null) {
      Vodel other = Env.get(newName);
      if (this == other) {
        throw new IllegalStateException("Already registered by that name");
      }
      // There should never be a dead version of a registered name
      if (other.killed) {
        throw new UserException("Why are we keeping a dead version of " + other + "?", false);
      }
      throw new UserException(newName + " has already been used", false);
    } else {
      // The old name is deregistered before the new one is registered. A null newName only
      // deregisters.
      if (oldName != null) {
        Env.deregister(this);
      }
      this.setRawName(newName);
      if (newName != null) {
        Env.register(this);
      }
    }
  }

  public void setNeverRendered(Boolean neverRendered) {
    this.neverRendered = neverRendered;
  }

  public void setReadOnly(boolean value) {
    Boolean readOnly = value ? Boolean.TRUE : Boolean.FALSE;
    // The identity comparison works because the field only ever holds Boolean.TRUE or
    // Boolean.FALSE. A previously inherited (null) value always counts as a change and triggers a
    // refresh.
    if (this.readOnly != null && this.readOnly == readOnly) {
      return;
    }
    this.readOnly = readOnly;
    this.refresh("readOnly", readOnly);
  }

  /**
   * Set the tool tip, substituting in sizing.
   */
  public void setToolTip(String toolTip) {
    // The text is stored already processed by Sizes.addSizesToHtml.
    toolTip = Sizes.addSizesToHtml(toolTip);
    this.toolTip = toolTip;
  }

  public void setVisible(boolean visible) {
    if (hidden == !visible) {
      return;
    }
    hidden = !visible;
    if (isRendered()) {
      refresh("visible", Boolean.valueOf(visible));
    }
    // FIXME; if we are NOT rendered, then we should loadView some
    // notification of this.
  }

  /**
   * Note that this can be ANY object at all, it is not necessarily
   * a gwt widget. Do NOT pollute our model with view specific stuff,
   * to keep the model clean, this should be sufficient...
   */
  public void setWidget(Object widget) {
    // A widget may only be set when none is present, or cleared to null.
    assert this.widget == null || widget == null : this + " should not have two widgets";
    this.widget = widget;
  }

  @Override
  public void toPrettyString(String prefix, StringBuilder accum) {

    if (VodelConfig.SHOW_LOCALS || !isLocal()) {
      accum.append(prefix + toString());
    }
    // The top-level call starts each child on a new line. Each deeper level adds two spaces of
    // indent. A hidden local vodel's children are still printed.
    if (prefix.length() == 0) {
      prefix = "\n";
    } else {
      prefix += "  ";
    }
    if (VodelConfig.SHOW_READ_ONLY && isReadOnly()) {
      accum.append("(readonly)");
    }
    for (Vodel child : this) {
      child.toPrettyString(prefix, accum);
    }
  }

  @Override
  public String toString() {
    String accum = this.getName();
    // Blank names print as "Anon-<type>", and others as "name<type>".
    if (accum == null || accum.trim().length() == 0) {
      accum = "Anon-" + getType();
    } else {
      accum = accum + "<" + getType() + ">";
    }
    return accum;
  }

  protected final <HandlerType extends EventListener>
  HandlerRegistration addHandler(final HandlerType handler, Class<HandlerType> handlerType) {
    // Only handlers added while Env is rendering are recorded, and clearWidget() removes only
    // those. Handlers added at other times stay attached.
    final HandlerRegistration reg = handlerManager.addHandler(handlerType, handler);
    this.checkDead();
    if (Env.isRendering()) {
      this.widgetRegistrations.add(reg);
    }
    return reg;
  }

  protected void assertNotRendered() {
    assert !this.isRendered() : "Cannot call this method after the vodel has been rendered";
  }

  protected boolean beginNormalize() {
    normalizeName();
    // This stamps the page the vodel was normalized on, which isCurrent() compares against.
    this.pageHash = Env.getPageHash();
    return true;
  }

  protected void config(Callable<String> called) {
    Log.config(called, "vodel");
  }

  protected void endNormalize() {
  }

  protected String getTypeSuffix() {
    return "Vodel";
  }

  protected boolean isAllowed(final Vodel child) {
    return true; // default is to allow all...for now.
  }

  protected void normalizeName() {
    if (getName() == null && !isLocal) {
      onComputeName();
    }
  }

  /**
   * Called when adding a child to this vodel. Does nothing by default
   */
  protected void onAdd(int index, Vodel child) {
  }

  protected final void onComputeName() {
    try {
      Env.getNamingService().createName(this);
    } catch (final Exception e) {
      throw new IllegalStateException(getClass().getSimpleName()
              + " could not create a name", e);
    }
  }

  protected boolean typeIsOneOf(Vodel child, String... allowedTypes) {
    for (String allowedType: allowedTypes) {
      if (child.getType().equals(allowedType)) {
        return true;
      }
    }
    return false;
  }

  private static class NormalizeVisitor extends VodelVisitor {
    @Override
    public boolean beginVisit(Vodel vodel) {
      return vodel.beginNormalize();
    }

    @Override
    public void endVisit(Vodel vodel) {
      vodel.endNormalize();
      // The flag is set after all children have been visited, so a parent is marked normalized
      // only after its subtree is.
      vodel.normalized = true;
    }
  };

  public class Children<V extends Vodel> implements Iterable<V>, Cloneable {

    private ArrayList<V> list = new ArrayList<V>();

    public void addAll(List<? extends Vodel> children) {
      // The list is copied first because adding a vodel removes it from its current parent, which
      // may own the passed list.
      List<? extends Vodel> copy = ListUtil
              .copy(children);
      for (Vodel vodel : copy) {
        Vodel.this.add(vodel);
      }
    }

    /**
     * Add all the children of the passed in container
     */
    public void addAll(Vodel childContainer) {
      // The list is copied first because add() removes each vodel from childContainer, which would
      // otherwise change the list while it is being iterated.
      List<Vodel> list = new ArrayList<Vodel>(
              childContainer.children.list);
      for (Vodel vodel : list) {
        Vodel.this.add(vodel);
      }
    }

    public void addStepChild(V stepChild) {
      // This appends without setting the child's parent link.
      list.add(stepChild);
    }

    /**
     * Add the specified items to the children of this vodel, iff they do not already exist
     */
    public void addUnion(List<Vodel> union) {
      List<? extends Vodel> copy = ListUtil
              .copy(union);
      for (Vodel vodel : copy) {
        if (!list.contains(vodel)) {
          Vodel.this.add(vodel);
        }
      }
    }

    /**
     * Add a new child at position index + RELINK
     * if index = -1, add at the end of the list
     * Be very careful with this method. It does not call the onAdd
     * method.
     */
    public void adopt(int index, V child) {
      // An index of -1 appends. This neither detaches the child from a previous parent nor
      // normalizes it.
      if (index == -1) {
        list.add(child);
      } else {
        list.add(index, child);
      }
      child.parent = Vodel.this;
    }

    public boolean assertGoodParentLinks(Vodel parent) {
      assert Vodel.this.getParent() == parent : Vodel.this.getParent()
              + " should be the parent of " + this;
      for (Vodel child : Vodel.this.children) {
        child.children.assertGoodParentLinks(Vodel.this);
      }
      // This returns true so the check can be used inside an assert.
      return true;
    }

    public void clearWidgets() {
      for (V child : this) {
        child.clearWidget();
      }
    }

    public boolean contains(V child) {
      return list.contains(child);
    }

    @SuppressWarnings("unchecked")
    /**
     * This does NOT do an deep copy....simply copies my list of children
     */
    public <T extends Vodel> Children<T> copy() {
      try {
        final Children children = (Children) clone();
        children.list = (ArrayList) list.clone();
        return children;
      } catch (final CloneNotSupportedException e) {
        throw ExceptionUtil.wrap(e);
      }
    }

    public <T extends Vodel> ArrayList<T> copyList() {
      return (ArrayList<T>) list.clone();
    }

    public void dump(final List<Vodel> accum) {
      accum.add(Vodel.this);
      for (Vodel child : this) {
        // Dead children are logged and skipped, along with their subtrees.
        if (child.isDead()) {
          Log.severe("How does " + this + " have a dead child " + child);
        } else {
          child.children.dump(accum);
        }
      }
    }

    public void dump(final List<Vodel> accum, Class parentType) {
      if (parentType.isAssignableFrom(Vodel.this.getClass())) {
        accum.add(Vodel.this);
      }
      for (Vodel child : this) {
        child.children.dump(accum, parentType);
      }
    }

    public Iterable<FieldVodel<?>> fields() {
      List<FieldVodel<?>> accum = new ArrayList<FieldVodel<?>>();
      this.addToLeafIterator(accum);
      return accum;
    }

    public V get(int i) {
      return list.get(i);
    }

    public int getDescendantCount() {
      Children<V>.CountVisitor visitor = new CountVisitor();
      this.visit(visitor);
      return visitor.count;
    }

    public <T extends Vodel> T getPreviousSibling(T currentChild) {
      int index = currentChild.getIndex();
      if (index == -1) {
        throw new IllegalStateException(currentChild.toHandle() + " is not a child of " + Vodel.this.toHandle());
      } else if (index == 0) {
        return null;
      } else {
        return (T) get(index - 1);
      }
    }

    public <T extends Vodel> T getSibling(T currentChild) {
      int index = currentChild.getIndex();
      if (index == -1) {
        throw new IllegalStateException(currentChild.toHandle() + " is not a child of " + Vodel.this.toHandle());
      } else if (index == size() - 1) {
        return null;
      } else {
        return (T) get(index + 1);
      }
    }


    public int indexOf(final Vodel vodel) {
      return list.indexOf(vodel);
    }

    public boolean isLast(Vodel v) {
      int index = list.indexOf(v);
      return index == list.size() - 1;
    }

    @Override
    public Iterator<V> iterator() {
      return list.iterator();
    }

    /**
     * Removes all by deep kill or soft. Keeps on removing from the zero
     * position until were done.
     */
    public final void removeAll(final boolean killChildren) {
      while (list.size() > 0) {
        // Index 0 is always taken. Both kill(true), through detaching from the parent, and
        // remove() shrink the list, so the loop advances.
        Vodel child = list.get(0);
        if (killChildren && !child.isGlobal()) {
          assert child.isLive();
          // global children must be removed, but have not been killed...
          if (child.isLive()) {
            child.kill(true);    // kill (again?)
          }

        } else {
          Vodel.this.remove(child);
        }
      }
      assert list.size() == 0;
    }

    public int size() {
      return list.size();
    }

    public void swap(V childA, V childB) {
      int indexA = list.indexOf(childA);
      int indexB = list.indexOf(childB);

      assert indexA > -1;
      assert indexB > -1;

      // Positions are swapped within this list. Parent links are unchanged.
      list.set(indexA, childB);
      list.set(indexB, childA);
    }

    public void swapRemote(V localChild, V remoteChild) {
      int localIndex = list.indexOf(localChild);
      Vodel remoteParent = remoteChild.getParent();
      ArrayList remoteList = remoteParent.children.list;
      int remoteIndex = remoteList.indexOf(remoteChild);

      assert localIndex > -1;
      assert remoteIndex > -1;

      // This exchanges positions across two parents and relinks both children. Neither onAdd nor
      // normalization runs.
      list.set(localIndex, remoteChild);
      remoteChild.parent = Vodel.this;
      remoteList.set(remoteIndex, localChild);
      localChild.parent = remoteParent;
    }

    public void swapWith(Vodel vodel) {
      List childList = vodel.children.list;

      // Whole child lists are exchanged, and every child is relinked to its new owner.
      vodel.children.list = (ArrayList) list;
      list = (ArrayList) childList;
      for (V child : list) {
        child.parent = Vodel.this;
      }
      for (Vodel child : vodel.children.list) {
        child.parent = vodel;
      }
    }

    @Override
    public String toString() {
      return list.toString();
    }

    /**
     * Visit vodel and all its descendants using visitor
     */
    public Object visit(VodelVisitor visitor) {
      process(visitor);
      return (visitor.result);
    }

    /**
     * For all {@link Vodel}s below and excluding me, add all those children that are
     * instances of {@link FieldVodel} to the list, without descending into the
     * {@link FieldVodel}s themselves.
     */
    private void addToLeafIterator(List<FieldVodel<?>> list) {
      for (int i = 0; i < Vodel.this.getChildCount(); i++) {
        Vodel child = Vodel.this.getChild(i);

        // Field vodels are collected but not descended into.
        if (child instanceof FieldVodel) {
          list.add((FieldVodel) child);
        } else {
          child.children.addToLeafIterator(list);
        }
      }
    }

    /**
     * Depth-first traversal of this vodel and its descendants, tolerating
     * children being removed while visiting.
     */
    private void process(final VodelVisitor visitor) {
      if (visitor.stopped) { // can't use break, as this is recursive
        return;
      }
      // A killed vodel has a null children list, so the walk stops here instead of failing.
      if (Vodel.this.killed) {
        Log.severe("Why are we visiting an already killed term?"
                + toString());
        return;
      }
      // ok, first push me on the stack
      final boolean isVisited = visitor.clazz == null
              || visitor.clazz.isAssignableFrom(Vodel.this.getClass());
      // When the visitor has no class filter, every vodel is visited. Otherwise only matching
      // types get beginVisit and endVisit, but the walk still descends through non-matching
      // vodels.
      boolean doChildren;
      if (isVisited) {
        doChildren = visitor.beginVisit(Vodel.this);
      } else {
        doChildren = true;
      }

      // The flag is reset before walking the children so that only a remove() made while this
      // vodel's children are being visited counts. remove() records the removed position here, and
      // the loop uses it to avoid skipping a child.
      Vodel.this.lastRemovedIndex = -1;
      if (doChildren) {
        for (int i = 0; i < list.size(); i++) {
          @SuppressWarnings("unchecked")
          final Vodel child = Vodel.this.getChild(i);
          if (child == null) {
            Log.severe("How did I get a null child?"
                    + Vodel.this.toHandle());
          } else if (child.killed) {
            Log.severe("Why am I alive if my child is dead, child:"
                    + child.toPrettyString());
          } else {
            assert child.isLive() : "How did I get a dead child?"
                    + Vodel.this.toHandle();
            child.children.visit(visitor);
          }

          // a child at or before this position was removed, so step back
          if (Vodel.this.lastRemovedIndex >= 0
                  && Vodel.this.lastRemovedIndex < i + 1) {
            // When a child at or before the current position was removed, later children shift
            // left by one, so the index steps back. For example, with children [A, B, C], if
            // visiting B (i = 1) removes A (index 0), then 0 < 2 and i becomes 0. The next pass,
            // at i = 1, visits C. A removal after the current position (index 2 while i = 1) needs
            // no step back.
            i--;
            Vodel.this.lastRemovedIndex = -1;
          }
        }
      }
      if (isVisited) {
        visitor.endVisit(Vodel.this);
      }
    }

    private class CountVisitor extends VodelVisitor<Vodel> {

      public int count = 0;

      @Override
      public boolean beginVisit(Vodel vodel) {
        // This counts every vodel beginVisit is called on, including the one visit() started from.
        count++;
        return true;
      }
    }


  }

}
