package eye.swing.term.widget;

import com.jidesoft.utils.ColorUtils;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.StrategyDatum;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EyeRef;
import eye.page.stock.NavService;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.service.ServiceEnv;
import eye.swing.ColorGen;
import eye.swing.ColorService;
import eye.swing.EyeDock;
import eye.swing.GradientPanelUI;
import eye.swing.LazyAction;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.ViewAction;
import eye.swing.ViewEditor;
import eye.swing.stock.EditorView;
import eye.swing.term.AbstractRootOpJ;
import eye.swing.term.StrategyView;
import eye.swing.term.VarRootOpJ;
import eye.swing.widget.DecorativeLabel;
import eye.util.Interupt;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.charactoristic.Focusable;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.RenderingService;
import eye.vodel.term.AbstractSeqOp;
import eye.vodel.term.ImportOp;
import eye.vodel.term.ImportProp;
import eye.vodel.term.MinionOp;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;

/**
 * Wraps representation of terms.
 * 
 * Handles editing in both forward and backward directions, and also insertions in the forward
 * direction. To edit a term: in one direction the edits take place on the parent; and in the other
 * direction they take place on the child (recursively).
 * 
 * Editing gets re-layed out (vodels and widgets) whenever a change is done to a sub1 term.
 * 
 * Rationale for this is that view contains the display logic and vodel contains the editing logic,
 * with regards to the semantics of math operations.
 * 
 * Summary:
 * 
 * In one direction, all knowledge is known, so anything can be done.
 * 
 * In the second, the parent vodel and view have an imperfect understand that degrades with
 * distance from the root.
 * 
 * 
 * 
 */
public class TermView implements Focusable {
  
  public Color topColor;

  public int childParens = 0;
  public TermContainer container;
  // how many focusable items in my non-children do I own?
  public int startIndex;
  public int endIndex;

  public VarButton var;

  public OpButton op;

  public ValueTermButton value;

  public TermVodel vodel;

  public TermView(TermVodel vodel) {
    this.vodel =vodel;
    vodel.setWidget(this);
    // The view registers itself on its vodel and takes its starting color from the vodel's depth.
    topColor = getColorGen().genEvenOdd(vodel.depth);
  }
  
  // previous expr has now been inserted in front.
  public static void render(TermVodel newFocus, boolean requestFocus) {
    TermVodel original = newFocus;
    // Climbs to the nearest ancestor that still has a widget; some ancestor must have one.
    while(newFocus.getWidget() == null) {
      newFocus = (TermVodel)newFocus.getParent();
    }
    TermView view =(TermView) newFocus.getWidget();
    view.rerender();
    // Focus goes to the original term only if it still has a widget after the rerender.
    if(requestFocus) {
      TermView originalWidget =(TermView) original.getWidget();
      if(originalWidget  !=null) {
        originalWidget.edit();
      }
    }
  }

  /** add a widget to me and render the whole path up the tree.
   * Always leaves me intact!
   * 
   * returns the wrapper of the item. Caller should set a height for swing wrappers.
   */
  public ItemWrapper add(JComponent component) {
    return add(component, false);
  }
  public ItemWrapper add(JComponent component, boolean last) {
    return getContainer().addTop(component, this);
  }


  public ItemWrapper add(String text) {
    return add(text, false);
  }
  public ItemWrapper add(String text, boolean last) {
    return add(new DecorativeLabel(text), false);
  }


  public void applyColorChange(float factor) {
    topColor = ColorUtils.getDerivedColor(topColor, factor);
    // Recurses into every child, so each child must already have a widget.
    for(TermVodel child: vodel.iter()) {
      TermView widget = (TermView) child.getWidget();
      widget.applyColorChange(factor);
    }    
  }

  /* perform an add arg operation. This is a heuristic send an expr (or minion) to the parent, or add it here.
   * 
   */
  public final void callAddArg() {
    assert vodel != null;
    assert vodel.isLive();
    assert vodel.isDescendantOf(Env.getPage());
    TermVodel target = vodel;
    TermVodel previous = null;
    // Climbs to the nearest var-arg op or the root. previous is the child on that path, so a
    // sibling is added after it; when this term is itself var-arg, previous stays null and a child
    // is added instead.
    while(! target.isRootTerm()) {
      if(target.op.isVarArg()) {
        break;
      }
      previous = target;
      target  =(TermVodel) target.getParent();
    }

    // Liveness is checked again after the editor is cleared, because clearing it can change the
    // tree; the asserts above only cover the state on entry.
    S.setEditor(null);
    // if valid action...
    if(vodel.isLive()) {
      if(target.isReadOnly()) {
        return;
      }
      if(target.op instanceof AbstractSeqOp) {
        TermVodel v;
        if(previous != null) {
          v = previous.callAddSibling();
        } else {
          v  = target.callAddChild();
        }
        maybeRerender(v);
      } else if(target.isRootTerm() && target.getOpType().accepts(OpType.boolOp)) {
        // this is the bool case. 
        assert false: "How do we get here?";
        AbstractRootOpJ.addClause((RootTermVodel)target);
      }
    }
  }

  public void callAddSibling() {
    TermVodel newSib = vodel.callAddSibling();
    getParent().rerender(newSib);
  }
  public void callAddVar(final String text, final boolean plotted) {
    TermView parent = getParent();
    // Nailed-down terms cannot take a new var or name; the UserException reaches the user.
    if(vodel.isNailedDown()) {
      throw new UserException("Sorry, cannot rename "+vodel, true);
    }
    if(vodel.isLocal()) {
      TermVodel var = vodel.callAddVar(text, plotted);
      parent.rerender(vodel);
      if(StringUtil.isEmpty(text)) {
        // Deferred so the name editor opens on the var's widget after the parent rerender has
        // built it.
        new LazyAction() {
          public void run() {
            TermView varView =  (TermView) var.getWidget();
            if(varView == null || !var.isLive()) {
              assert false : "Why is "+var +" dead";
            }
            if(varView.var == null) {
              assert false : "Why is "+varView+" have no var?";
              return;
            }
            varView.var.edit();
          }
        };
      }
    } else {
      if(text != null) {
        String newText = text;
        // The prefix is added unless the name already starts with "plot": "rsi" becomes
        // "plot_rsi", while "plotA" is kept as is.
        if(plotted && ! newText.startsWith("plot")) {
          newText = "plot_"+text;
        }
        callRename(newText);
       
      } else if(plotted != vodel.isPlotted()){
        setPlot(plotted);
      } else if(var != null && !vodel.isNailedDown()) {
        var.showEditor();
      }
    }
  }
  public void callCut(boolean saveToCutBuffer) {
    vodel.checkDead();
    TermVodel newFocus = vodel.callCut(saveToCutBuffer);
    if(newFocus != null) {
      render(newFocus, true);
    }
  }
  /* deletes the view */
  public void callDelete() {
    vodel.checkDead();
    TermVodel newFocus = vodel.callDelete();
    if(newFocus != null) {
      render(newFocus, true);
    }
  }

  public void callExplore() {
    if(vodel instanceof ValueTermVodel) {
      Object target = ((ValueTermVodel) vodel).getValue();
      if(target instanceof TermVodel) {
        TermView view =(TermView) ((TermVodel)target).getWidget();
        view.requestFocus();
      } else if(target instanceof ImportProp) {
        ImportProp p = (ImportProp) target;
        NavService.get().goForward(p.ref);
      }
    }  else if(vodel.op instanceof ImportOp){
      EyeRef ref = ((ImportOp)vodel.op).source;
      NavService.get().goForward(ref);
    } else {
      ServiceEnv.adminReport(new UserException("How did we get to call explore with "+this, false));
    }
  }

  public void callInline() {
    TermVodel target  = (TermVodel) ((ValueTermVodel)vodel).getValue();
    TermVodel targetParent =(TermVodel) target.getParent();
    ((ValueTermVodel)vodel).callInline();
    if(targetParent.isLive()) {
      TermView parentView = (TermView) targetParent.getWidget();
      parentView.rerender();
    }
    render(target, true);

  }

  public void callInsert() {
    assert vodel.op != null;
    TermView parent = getParent();
    ValueTermVodel expr = vodel.callInsert();
    parent.rerender();
    TermView exprWidget = (TermView)expr.getWidget();
    exprWidget.editIfNeeded();
  }

  /** converts me and myself into an op
   * 
   */
  public void callInsertOp() {
    callInsert(ControlTreeVodel.Style.op);
  }
  
  public void callInsertOp(final Operator op) {
    callInsertOp(op, null);
  }
  /** set op on me, typically using a keyboard shortcut.
   * 
   * If I already have an op, wrap operation. Even if an op causes an operational error, keep it intake.
   * 
   * @param op
   */
  public void callInsertOp(Operator op, Boolean tryToWrap) {
    try {
      assert vodel.op != null;
    
      TermVodel newVodel = vodel.callToExpr(op, tryToWrap);
      maybeRerender(newVodel);
    } catch (UserException e) {
      // something happened to prevent the final op setting. Set the op anyway, but send up the error.
      RenderingService.get().report(e);
      // The op is kept and the error only reported while the term is still attached, rendered and
      // current; otherwise the edit is undone and Interupt aborts the action.
      if(vodel.getParent() == null || !vodel.isRendered() || !vodel.isCurrent()) {
        // kill op and error out
        SwingRenderingService.get().report(e.getMessage());
        ((EditorView)S.root).undo();
        throw new Interupt();
      }
    }

  }
  public void callInsertProp() {
    callInsert(ControlTreeVodel.Style.property);
  }
  /** called while directly editing my own value. if this is a value, replace it with the given prop.
   * Even if the prop causes an operational error, keep it intact.
   *  
   *  For instance, if the prop is a function that does not have the required fields set
   * 
   * @param prop
   */
  public void callInsertProp(Prop prop) {
    // While this value is being edited directly, the prop name goes through the open editor so the
    // edit finishes the usual way.
    if(S.getLastDisplay() == value) {
      ValueTermEditor editor = (ValueTermEditor) S.getLastFocused();
      editor.setText(prop.getName());
      editor.finish();
    } else {
      callSetValue(prop);
    }
  }

  /** paste its own value directly, or using the paste buffer */
  public final void callPaste() {
    TermView parent = getParent();
    TermVodel clip = vodel.callPaste();
    if(clip != null) {
      parent.rerender();
      clip.requestFocus();
    } else if(EqClientAuthService.get().isStudent()) {
      ServiceEnv.report("Sorry, students cannot paste from external sources");
    } else {
      pasteFromClipboard();
    } 
  }
  public void callRename(String newName) {
    String oldName = vodel.getName();
    // The name is formatted before the vodel sees it; a false return means nothing changed, so
    // nothing is rerendered.
    newName = TermVodel.formatName(newName);
    if(! vodel.callRename(newName)) {
      return;
    }
    
    // If I am changing names, the varroot must be updated.
    boolean renaming = StringUtil.notEmpty(oldName);
    if(renaming) {
      TermVodel parent =(TermVodel) vodel.getParent();
      if(parent.isVarRoot()) {
        parent.setName("var-"+vodel.getName());
        RootTermView rootView = (RootTermView) parent.getWidget();
        VarRootOpJ.updateTabLabel((RootTermVodel) parent, rootView.getDockFrame());
      }
    }

    // If the rename left no widget on the vodel, rerender; otherwise only the var button text
    // changes.
    if(vodel.getWidget() == null) {
      rerender();
    } else {
      var.setValue(newName);
    }
  }
  public final void callSetValue(Object o) {
    // The old widget is read before callSetValue, which may replace this vodel; the rerender
    // starts from the old widget.
    TermView oldWidget = (TermView)vodel.getWidget();
    TermVodel newVodel = vodel.callSetValue(o);
    oldWidget.maybeRerender(newVodel);
  }
  /* tear off Var children. */
  public void callTearOff() {
    TermVodel parent = (TermVodel) vodel.getParent();
    // Children of a var root and nailed-down terms are never torn off.
    if(parent.isVarRoot() || vodel.isNailedDown()) {
      return;
    }
    TermView parentView = (TermView)parent.getWidget();
    assert vodel.isDescendantOf(Env.getPage());
    RootTermVodel tearOff = vodel.tearOffVar();
    // Widgets are cleared so renderRoot builds fresh ones for the torn-off root after the parent
    // has been re-laid out without it.
    tearOff.clearWidget();
    parentView.rerender();
    AbstractRootOpJ.renderRoot(tearOff);
  }
  /** ensure this view's semantics match that of the term operation
   * 
   */
  public void checkStructure() {
    assert vodel.getWidget() == this: vodel.getName()+"'s widget does not match: "+vodel.getWidget();
    assert vodel.isRootTerm() || (op != null || value != null): 
      "Each widget must either have a filled in value or op. The widget for "+vodel+" does not:"+toString();
    for(TermVodel child: vodel.iter()) {
      TermView widget = (TermView)child.getWidget();
      if(widget != null) {
        widget.checkStructure();
      }
    }

  }

  /** The last item is currently the arszg value 
   * take it, and set it to be this operations argument location (ie, name).
   * 
   */
  public void convertToValue() {
    TermView parent = getParent();
    TermVodel result = vodel.callSetValue(null);
    parent.rerender();
    result.requestFocus();
  }

  public void darken() {
    if(container.isShowing()) {
      if(! isDark()) {
        darkenColor();
        getContainer().getParent().repaint();
      }
    }
  }
  public void edit() {
    S.setEditor(getPrimaryButton());
  }

  public void editIfNeeded() {
    // The first empty value in this term is edited, else the first in the parent; with neither,
    // focus goes to the primary button.
    TermVodel value = vodel.getFirstEmptyValueTerm();
    if(value == null && vodel.getParent() instanceof TermVodel) {
      TermVodel parent =(TermVodel) vodel.getParent();
      value = parent.getFirstEmptyValueTerm();
    }
    if(value != null) {
      final TermView valueView =(TermView) value.getWidget();
      // This is not true!-- the value could be bundled into a var. Ensure it is live
      assert  valueView!=  null : "Why does "+value+" not have a widget?";
      new LazyAction() {
        public void run() {
          valueView.edit();
        }
      };
    } else {
      getPrimaryButton().requestFocus();
    }
  }

  public TermContainer getContainer() {
    return container;
  }

  public TermButton getPrimaryButton() {
    // A value button takes precedence over the op button.
    if(value != null) {
      return value;
    } else if(op == null) {
      vodel.checkDead();
      throw new IllegalStateException(" How did "+vodel.toHandle()+" get no op?");
    } else {
      return op;
    }
  }
  public GridBagConstraints getStyle() {
    return container.style;
  }
  public Color getTabColor() {
    if(isDark()) {
      return getColorGen().genDarkTabEvenOdd(vodel.depth);
    } else {
      return getColorGen().genTabEvenOdd(vodel.depth);
    }
  }
  
  public Color getVerticalBackground() {
	return getColorGen().genVerticalBackground(vodel.depth);
  }
  
  /**
   * Identity comparison: this holds only while genDarkEvenOdd returns the same Color instance that
   * darkenColor stored, so a color derived by applyColorChange never counts as dark.
   */
  public boolean isDark() {
    Color dark = getColorGen().genDarkEvenOdd(vodel.depth); 
    return dark == topColor;
  }

  public void lighten() {
    PageVodel page = Env.getPage();
    if(page != null && page.isLive() && vodel.isLive() && vodel.isDescendantOf(page)) {
      restoreColor();
      if(getContainer().isShowing()) {
        getContainer().getParent().repaint();
      }
    }
  }

  public void maybeRerender(TermVodel newVodel) {
    // Does nothing when the new vodel has no parent. Otherwise it rerenders from the nearest
    // ancestor with a widget, or from the topmost one, and hands editing to the new vodel if it
    // differs from this one.
    TermVodel parent   = (TermVodel) newVodel.getParent();
    if(parent != null) {
      // climb to the nearest ancestor that has a widget
      while(parent.getParent() != null && parent.getWidget() == null) {
        parent =(TermVodel)parent.getParent();
      }
      TermView lastRenderedParent = (TermView) parent.getWidget();
      lastRenderedParent.rerender();
      if(newVodel != vodel) {
        assert newVodel.isDescendantOf(Env.getPage());
        TermView view = (TermView) newVodel.getWidget();
        assert view != null;
        if(view != null) {
          view.editIfNeeded();
        }
      }
    }
  }
  /** Copy value from clipboard. Yaml-like text is merged as terms, otherwise it is set as plain text.
   * 
   */
  public void pasteFromClipboard() {
    if(vodel instanceof ValueTermVodel) {
      try {
        Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard ();
        if(! clip.isDataFlavorAvailable (DataFlavor.stringFlavor)) {
          return;
        }
        String data = (String) clip.getData (DataFlavor.stringFlavor);
        if(StringUtil.isBlank(data)) {
          return;
        }
        data = data.trim();
        if(
            StringUtil.containsAll(data, "[", "]") ||
            StringUtil.containsAll(data, "{", "}") ||

            StringUtil.containsAny(data, "filter:", "tooltip:")
        ) {
          // Structured text must contain ":" or "- " and either contain "'>" or no ">" at all. For
          // example "[a, b]" has brackets but no colon or dash, so it falls through and is set as
          // plain text.
          if(!StringUtil.containsAny(data, ":","- ")) {
            // no structure at all; maybe simple text
          } else if(data.contains("'>") || !data.contains(">")){
            // really careful here, to avoid overcall. The goal is to ensure that we only filter a reasonable subset of
            // text to this well known approx
            vodel.takeSnapshot();
            try {
              TermVodel result = StrategyDatum.mergeYaml(data);
              if(result != null) {
                if(! result.isLocal()) {
                  vodel.replaceWith(result, true);
                } else {
                  callSetValue(result);
                }
              }
           
             
            } catch(Throwable e) {
              EditorView view = (EditorView) S.root;
              SwingRenderingService.get().report(e);
              view.undo();
              return;
            }
            StrategyView stratView = (StrategyView) vodel.getStrategy().getWidget();
            stratView.refresh();
            return;
          }
        } 
        // braced or long text is only accepted into a coded area.
        if((((ValueTermVodel) vodel).codedFormatter == null) &&
            (data.contains("{") || data.length() > 500)) {
          return;
        }
        // last resort; norm to simple text
        data = data.trim();
        callSetValue(data);
      } catch (HeadlessException e) {
        ServiceEnv.adminReport(e);
      } catch (UnsupportedFlavorException e) {
        ServiceEnv.adminReport(e);
      } catch (IOException e) {
        ServiceEnv.adminReport(e);
      }
    }
  }
  /** Ask a widget to focus on its primary textbutton
   * 
   */
  public void requestFocus() {
    requestFocus(false);
  }
  public void requestFocus(boolean requestEdit) {
    // Focus is abandoned when the current editor refuses to close.
    if(! S.setEditor (null)){
      Log.config(() ->" could not focus on  "+this+" as editor was not allowed to be set to null", "focus");
      return;
    }
    assert getContainer() != null;
    assert vodel.isLive(): vodel +" is dead";
    assert getContainer().getFocusCycleRootAncestor() != null:
      vodel.toPrettyString() +"  should not be focused on as it has no focus cycle";
    final TermButton b = getPrimaryButton();
    if(b == null) {
      throw new IllegalStateException("how come "+vodel+ " has no primary button?");
    }
    if(b.isShowing()) {
      Log.config(() -> "focus on shwoing "+b , "focus");
      // Ok...this got tied into an awful irregular edge case. The problem is that the lastDisplay can be of any old area 
      // editors are active on the current dock; if we change focus, this component
      // no longer knows how it is supposed to be set back.
      S.setAllowFocus(true);
      b.requestFocus();
      if(requestEdit) {
        b.edit();
      }
    } else {
      // A hidden button on a hidden dock is focused after that dock is shown; if the dock is
      // missing or already showing, nothing is focused.
      EyeDock dock = b.getEyeDock();
      if(dock != null &&  (! dock.isShowing())) {
        Log.config(() -> "Switch to "+dock.getKey()+" to focus on "+b, "focus");
        S.docker.showFrame(dock.getKey());
        new LazyAction() {
          public void run() {
            b.requestFocus();
            if(requestEdit) {
              b.edit();
            }
          }
        };
      }
    }
  }

  public void rerender() {
    vodel.checkDead();
    assert vodel.isDescendantOf(Env.getPage()): vodel+" is not part of the page";
    if(getParent() == null) {
      throw new IllegalStateException("Why does "+vodel+"'s widget not have a parent?");
    }
    getParent().rerender();
  }
  public void rerender(TermVodel vodel) {
    rerender();
    if(vodel != null) {
      TermView widget = (TermView) vodel.getWidget();
      widget.requestFocus();
    }
  }

  public void restoreColor() {
    this.setTopColor(getColorGen().genEvenOdd(vodel.depth));
    vodel.isDescendantOf(Env.getPage());
    for(TermVodel child: vodel.iter()) {
      try {
        assert child.isDescendantOf(Env.getPage());
        TermView widget = (TermView) child.getWidget();
        widget.restoreColor();
      } catch(Throwable e) {
        Log.severe(e);
      }
    }
  }

  public void setContainer(TermContainer container) {
    this.container = container;
    // startIndex is the number of focusable wrappers already in the container when this view
    // attaches, so this view's wrappers start there.
    startIndex = container.focusableWrappers.size();
  }

  public void setPlot(boolean plotted) {
    // No-op when the plot state already matches.
    if(plotted == vodel.isPlotted()) {
      return;
    }
    if(plotted) {
      if(vodel.getName() == null) {
        // An unnamed plain Prop on a DataEditorPage is added to the page and the Tools frame is
        // shown; any other unnamed term gets a plotted var.
        if((Env.getPage() instanceof DataEditorPage) && vodel.getValue() != null && 
            vodel.getValue().getClass().equals(Prop.class)) {
          DataEditorPage page = (DataEditorPage) Env.getPage();
          page.cuz.addProp((Prop)vodel.getValue());
          S.docker.showFrame("Tools");
        } else if(vodel.getName() == null) {
          callAddVar(null, true);
        }
      } else {
        // A named term becomes plotted by prefixing "plot_", e.g. "rsi" to "plot_rsi"; unplotting
        // renames it to its simple name.
        String unblocked =  "plot_"+vodel.getName();
        callRename(unblocked);
      }
    } else {
      callRename(vodel.getSimpleName());
    }
  }

  /** assume this term is part of the data display... replace myself (and the value) with the the var expr.
   * 
   */
  public void setValueToVar(TermVodel var) {
    if(! (vodel instanceof ValueTermVodel)) {
      return;
    }
    S.setEditor(null);

    ValueTermVodel valueVodel = (ValueTermVodel)vodel;
    TermVodel result = valueVodel.callSetValue(var);
    // When the vodel survives the change, only the button text is updated and no rerender is
    // needed.
    if(result == vodel) {
      value.setText(valueVodel.getFormattedValue());
    } else {
      render(result, false);
    }
    result.requestFocus();

  }

  public void showContextMenu() {
    if(getPrimaryButton() == null) {
    } else if(S.getLastDisplay() == getPrimaryButton()) {
      ((ViewEditor)S.getLastFocused()).showContextMenu();
    } else {
      getPrimaryButton().showContextMenu();
    }
  }

  public String toString() {
    String info  = "widget for "+vodel+"{";
    if(var != null) {
      info += "var";
    }
    if(op != null) {
      info += " op";
    }
    if(value != null) {
      info += " value";
    }
    info += "}";
    return info;
  }

  protected final void addWidgetActions(List<ViewAction> actions,  TermButton button) {
    // Root terms get no term actions.
    if(vodel.isRootTerm()) {
      return;
    }
    if(vodel.hasChildren() && ! (vodel.op instanceof MinionOp)) {
      actions.add(new TermAction.InsertOpAction("Wrap Operator"));
      actions.add(new TermAction.ReplaceOpAction());
      // The separator goes on the last action added so far, closing the operator group.
      actions.get(actions.size() - 1).withSep();
    }
    TermAction.AddArgAction arg = new TermAction.AddArgAction();
    if(arg.isActive(this)) {
      actions.add(arg);
    }
    TermAction.AddParentArgAction parentArg = new TermAction.AddParentArgAction();
    if(parentArg.isActive(this)) {
      actions.add(parentArg.withSep());
    }
    addInsertsCutsAndPaste(actions);
    actions.add(new TermAction.ExploreFormulaAction());
    if(vodel.getValue() instanceof TermVodel) {
      actions.add( new TermAction.InlineVarAction());
    }
    // Every TermAction in the list is bound to this view, including those the caller put in
    // before.
    for(ViewAction action: actions) {
      if(action instanceof TermAction) {
        ((TermAction) action).setView(this);
      }
    }
  }

  protected ColorGen getColorGen() {
    // Read-only takes precedence over disabled when choosing colors.
    if(vodel.isReadOnly()) {
      return ColorService.readOnlyTerms;
    } else if(! vodel.isEnabled()) {
      return ColorService.disabledTerms;
    } else {
      return ColorService.editableTerms;
    }
  }
  EditorView getPageView() {
    return (EditorView)S.root;
  }
  TermView getParent() {
    // Returns null and logs when there is no vodel or no parent; callers that chain on the result
    // need a parent to exist.
    if(vodel == null) {
      Log.severe("How did we ask for a parent with no vodel?"+this);
      return null;
    }
    TermVodel parent = (TermVodel) vodel.getParent();
    if(parent == null) {
      Log.severe("How did "+vodel +" end up with no parent?");
      return null;
    }
    return (TermView)parent.getWidget();
  }
  private void addInsertsCutsAndPaste(List<ViewAction> actions) {
    if(vodel.isLocal()) {
      actions.add(new TermAction.AddNameAction());
      actions.add(new TermAction.AddNamePlottedAction().withSep());
    }

    actions.add(new TermAction.DisableAction().withSep());
    actions.add(new TermAction.CutAction());
    actions.add(new TermAction.CopyAction());
    actions.add(new TermAction.PasteAction());
    actions.add(new TermAction.DeleteAction().withSep());
  }
  private void callInsert(final ControlTreeVodel.Style root) {
    // The insert runs deferred and only once the primary button has become the editor, so the
    // concierge acts on this term.
    if(S.setEditor(getPrimaryButton())) {
      new LazyAction(){

        public void run() {
          S.root.concierge.insertProp(root);
        }
      };
    }
  }
  private void darkenColor() {
    this.setTopColor(getColorGen().genDarkEvenOdd(vodel.depth));
    for(TermVodel child: vodel.iter()) {
      TermView widget = (TermView) child.getWidget();
      assert widget != null: child+" should have a widget. Children are:"+vodel.castChildren();
      widget.darkenColor();
    }
  }
  private void setTopColor(Color newColor) {
    // Identity check, matching isDark; a gradient UI is set only for vertically laid-out terms.
    if(topColor == newColor) {
        return;
      }
    topColor = newColor; 
    if(vodel.verticalLayout) {
      container.setUI(new GradientPanelUI(topColor, Color.white));
    }
  }
}
