/*
 * Holds one node of an editable tree of typed terms, where each node's Operator `op` decides its
 * type, its argument slots, its handle, tooltip and printing. Editing commands named call* follow
 * one pattern: take an undo snapshot through strategy.undoBuffer, change the tree, then call
 * becomeDirty to flag the strategy and page as out of date. beginNormalize derives `strategy` and
 * `depth` from the parent, so a term must be normalized before it can snapshot or use the
 * clipboard. A term that is not local has a public name and is registered in Env. ValueTermVodel
 * leaves can hold it as their value, so renaming, killing, stealName and callBecomeLocal scan
 * strategy.getValueTerms() to repoint or clear those references. Cut, copied and replaced terms
 * are kept on strategy.clipboard.
 */
package eye.vodel.term;

import eye.NameInfo;
import eye.page.stock.DataEditorPage;
import eye.page.stock.EditorPage;
import eye.page.stock.StrackPage;
import eye.prop.OpType;
import eye.prop.Prop;
import eye.prop.PropLookupService;
import eye.service.AuthService;
import eye.service.stock.SpecialVarService;
import eye.util.DataEntryException;
import eye.util.Namable;
import eye.util.ObjectUtil;
import eye.util.StringUtil;
import eye.util.UserException;
import eye.util.event.HandlerRegistration;
import eye.util.logging.Log;
import eye.vodel.Vodel;
import eye.vodel.VodelVisitor;
import eye.vodel.event.ValueChangeEvent;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.service.naming.TermNamer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

/**
 * View Model for a tree of terms (where terms can be boolean expressions,
 * string operators, arithmetic operators, etc.
 */
public class TermVodel extends Vodel implements ValueChangeEvent.HasValueChangeHandlers {

   

   /**
    * Shared by every instance; endNormalize copies its current value into startCol of each child
    * of the term being normalized.
    */
   public static int startColCount;

   public static boolean USE_HTML_PRETTY_PRINT = false;

   /**
    * Decides the term's type, child types, handle and rendering. It is changed through becomeOp,
    * whose result may be a different vodel that callers must use in place of this one.
    */
   public Operator op;
   public int startCol;
   /**
    * Set in beginNormalize: 0 for a root term. A child stays at its parent's depth for a COLS op,
    * or when it is local and the parent is not laid out vertically. Otherwise it is the parent's
    * depth plus one.
    */
   public int depth;
   /**
    * Copied from the parent in beginNormalize; it stays null until then, which makes takeSnapshot
    * skip and becomeDirty return early.
    */
   public StrategyVodel strategy;
   /**
    * Written by reportWrongType with a message naming the operator and the expected type.
    */
   public String errorMessage;

   /**
    * Set by op.checkForVerticalLayout. Children of a vertical parent get depth plus one and count
    * as having their body on their own line.
    */
   public boolean verticalLayout;

   /**
    * Set for direct children of filter and watchlist roots. replaceWith always moves the name away
    * from a nailed-down term, and stealName passes the flag to the new holder.
    */
   private boolean nailedDownVar;
   /**
    * Set together with the nailed-down flag in beginNormalize, and cleared on the mark in
    * stealName. isReadOnlyVar ORs it with the vodel's own read-only state.
    */
   public boolean readOnlyVar;
   /**
    * Decided by SpecialVarService in checkForSpecial. While true, getToolTip asks that service for
    * the tooltip by name.
    */
   public boolean special;

   /**
    * Every term starts local, meaning without a public name; callRename, ensurePublicName or
    * tearOffVar make it public.
    */
   public TermVodel() {
      setLocal(true);
   }

   public TermVodel(Operator newOp) {
      this();
      assert newOp != null;
      // Only ValueTermVodel instances may carry a value operator, and they may carry no other
      // kind.
      assert (this instanceof ValueTermVodel == Ops.VALUE.isValueOp(newOp));
      becomeOp(newOp);
   }

   /**
    * Null passes through. A "p-d_" prefix is swapped for "plot-detail_" by dropping the first four
    * characters, and spaces become underscores: "p-d_x y" gives "plot-detail_x_y".
    */
   public static String formatName(String name) {
      if (name == null) {
         return null;
      }
      if (name.startsWith("p-d_")) {
         name = "plot-detail_" + name.substring("p_t_".length());
      }
      name = name.replace(" ", "_");

      return name;
   }

   /**
    * The unit pattern from getUnit has its "X" replaced by the formatted value. For the "score"
    * key, a base of "12" gives "12%"; keys without a unit return the bare formatted value.
    */
   public static String formatValue(String key, Object object) {
      String base = ObjectUtil.format(object);
      String unitFormat = getUnit(key);
      if (unitFormat != null) {
         base = unitFormat.replace("X", base);
      }
      return base;
   }

   public static String getBaseName(String newName) {
      return NameInfo.getBaseName(newName);
   }

   public static String getLabel(String label) {
      return NameInfo.getLabel(label);
   }

   /**
    * Only names starting with "plot" lose everything up to and including the first underscore:
    * "plot_rsi" gives "rsi" and "plot-detail_x" gives "x". Names without an underscore are
    * returned unchanged.
    */
   public static String getSimpleName(String name) {
      if (name == null) {
         return null;
      }
      int index = name.indexOf("_");
      if (name.startsWith("plot") && index != -1) {
         return name.substring(index + 1);
      }
      return name;
   }

   public static String getUnit(String key) {
      // Trims the key with "-" as the end marker. The literal "score" is answered before any
      // lookup.
      key = StringUtil.substring(key, null, "-");
      if (key.equals("score")) {
         return "X%";
      }

      // If the key names a value term whose value is Namable, the property is looked up under that
      // value's name instead of the key.
      Vodel exists = Env.get(key);

      if (exists instanceof ValueTermVodel) {
         Object value = ((ValueTermVodel) exists).getValue();
         if (value instanceof Namable) {
            key = ((Namable) value).getName();
         }
      }

      Prop p = PropLookupService.get().getProp(key);
      if (p != null && p.getUnitLabel() != null) {
         return p.getUnitLabel();
      }

      // No property, or a property without a unit label, means the value is shown without a unit.
      return null;

   }

   public static boolean isPlotted(String name) {
      return NameInfo.isPlotted(name);
   }

   @Override
   public HandlerRegistration addValueChangeHandler(ValueChangeEvent.ValueChangeHandler handler) {
      return addHandler(handler, ValueChangeEvent.ValueChangeHandler.class);
   }

   /**
    * Returns the term to place in a slot of the given type, or null when it cannot fit;
    * replaceWith turns a null into a UserException. A numeric term asked to be boolean is wrapped
    * in a new GREATER_THAN term with this as its first child, and the wrapper is returned.
    */
   public TermVodel become(OpType type) {

      if (getCurrentType() == OpType.numOp && type == OpType.boolOp) {
         Log.config("wrapping number with < to convert to booolean " + op +
               " with " + op, "vodel");
         TermVodel booleanWrapper = new TermVodel();
         booleanWrapper.add(this);
         booleanWrapper.becomeOp(Ops.GREATER_THAN);
         return booleanWrapper;
      } else if (type.accepts(getOpType())) {
         Log.config(type + " accepts " + toHandle(), "vodel");

         return this;
      }

      return null;
   }

   /**
    * Choice operators mark a StrackPage as having a choice. The widget of the resulting vodel is
    * cleared so that it is rebuilt for the new operator.
    */
   public final TermVodel becomeOp(final Operator op) {
      assert op != null;
      if (op instanceof IsChoice) {
         PageVodel page = Env.getPage();
         if (page instanceof StrackPage) {
            ((StrackPage) page).hasChoice = true;
         }
      }
      TermVodel vodel = op.become(this);
      vodel.clearWidget();
      return vodel;
   }

   @Override
   public boolean beginNormalize() {
      assert op != null : getName() + " should not have a null op. Was of type" +
            getClass().getSimpleName();
      assert !Env.get().isClosed();
      // A root term takes its strategy from its parent, or from the grandparent when the root sits
      // in the term clipboard. Every other term copies its parent's strategy.
      Vodel parent = getParent();
      if (isRootTerm()) {
         depth = 0;
         if (parent instanceof TermClipboardVodel) {
            strategy = (StrategyVodel) getParent().getParent();
         } else {
            strategy = (StrategyVodel) getParent();
         }
      } else {

         TermVodel termParent = (TermVodel) parent;
         strategy = termParent.strategy;
         // Direct children of filter and watchlist roots are locked so they cannot be renamed away
         // or edited as free variables.
         if (termParent.isRootTerm() &&
               (termParent.op == Ops.FILTER_ROOT || termParent.op == Ops.WATCHLIST_ROOT)) {
            readOnlyVar = true;
            setNailedDown(true);
         }

         if (op == WeightedGridOp.COLS) {
            depth = termParent.depth;
         } else if (isLocal() && !termParent.verticalLayout) {
            depth = termParent.depth;
         } else {
            depth = termParent.depth + 1;
         }
      }

      // The strategy must be known before super.beginNormalize runs, because later steps
      // (snapshot, clipboard, dirty flag) depend on it.
      assert strategy != null : toPrettyString() + " should not have a null strategy";
      super.beginNormalize();

      // Only named terms can be special, so local terms skip the service.
      if (!isLocal()) {
         checkForSpecial(getName());
      }

      // The cuz check runs only for a term that is not yet normalized on a page that has already
      // been rendered.
      if (!isNormalized()) {
         if (Env.getPage().isRendered()) {
            checkForCuzChange();
         }
      }
      checkForVerticalLayoutChange();

      return true;
   }

   /**
    * The operator decides where and what the new argument is, with the last child as the anchor;
    * the new child is returned for focus.
    */
   public TermVodel callAddChild() {
      takeSnapshot();
      TermVodel lastChild = (TermVodel) getLastChild();

      TermVodel child = op.addArg(this, lastChild);

      becomeDirty();

      return child;
   }

   /**
    * The parent's operator inserts the new argument using this term as its anchor, so the
    * sibling's position is the operator's choice.
    */
   public TermVodel callAddSibling() {
      takeSnapshot();
      TermVodel parent = (TermVodel) getParent();
      assert parent != null;
      TermVodel child = parent.op.addArg(parent, this);

      becomeDirty();

      return child;
   }

   /**
    * Empty input gets a generated name, and other input is normalized by TermNamer. A plotted var
    * also gets a "plot_" prefix, so "rsi" becomes "plot_rsi" when the normalizer leaves it as
    * "rsi". The result goes through callRename.
    */
   public TermVodel callAddVar(String userInput, boolean plotted) {

      if (StringUtil.isEmpty(userInput)) {
         userInput = TermNamer.get().genName(this);
         assert userInput != null;
      } else {
         userInput = TermNamer.get().normalize(userInput);
      }

      if (plotted && !userInput.startsWith("plot_")) {
         userInput = "plot_" + userInput;
      }

      callRename(userInput);

      return this;

   }

   public void callBecomeLocal() {
      if (isLocal()) {
         return;
      }
      // Value terms that point at this term are cleared before the name is dropped, since a local
      // term has no name to be referenced by.
      for (ValueTermVodel v : getStrategy().getValueTerms()) {
         if (v.getValue() == this) {
            v.setValue(null, false);
         }
      }

      assert !isLocal();
      takeSnapshot();
      setLocal(true);
      setName(null);

      becomeDirty();
   }

   /**
    * deepCopy maps each named original to its copy. Value terms inside the copy that refer to one
    * of those originals are repointed to the matching copy, so the clipboard copy does not
    * reference the live originals.
    */
   public void callCopy() {
      takeSnapshot();
      final HashMap<TermVodel, TermVodel> vars = new HashMap();
      TermVodel copy = deepCopy(vars);
      if (vars.size() > 0) {
         copy.getChildren().visit(new VodelVisitor<ValueTermVodel>(ValueTermVodel.class) {

            @Override
            public boolean beginVisit(ValueTermVodel vodel) {
               if (vodel.getValue() instanceof TermVodel) {
                  TermVodel ref = (TermVodel) vodel.getValue();
                  if (vars.containsKey(ref)) {
                     TermVodel replaced = vars.get(ref);
                     vodel.setRawValue(replaced, "copied " + replaced.getSimpleName());
                  }

               }
               return true;
            }
         });
      }
      copy.saveToClipboard();
   }

   public TermVodel callCut(boolean saveToPaste) {
      // Cutting requires the term to be attached under the current page.
      assert isDescendantOf(Env.getPage()) : this + " should be connected to cut.";
      takeSnapshot();
      TermVodel v = cutTerm(saveToPaste);
      becomeDirty();
      return v;
   }

   public TermVodel callDelete() {
      takeSnapshot();
      TermVodel v = deleteTerm();
      becomeDirty();
      return v;
   }

   /**
    * A value-term placeholder of the same op type takes this term's place, stealing its name. The
    * displaced term goes on the clipboard, and the placeholder remembers it in `replaced`.
    */
   public final ValueTermVodel callInsert() {
      takeSnapshot();
      ValueTermVodel placeholder = new ValueTermVodel(op.opType);
      replaceWith(placeholder, true);
      placeholder.replaced = this;
      strategy.clipboard.addClip(this);
      becomeDirty();
      return placeholder;
   }

   /**
    * The clip is only peeked at first, so a type mismatch thrown by lookBeforeReplace leaves it on
    * the clipboard. It is popped only after the check passes.
    */
   public final TermVodel callPaste() {
      TermVodel clip = strategy.clipboard.peek();
      if (clip == null) {
         return null;
      }

      lookBeforeReplace(clip);
      takeSnapshot();
      clip = strategy.clipboard.popClip();
      replaceWith(clip, true);

      becomeDirty();
      return clip;
   }

   public void callPlotVar() {
      takeSnapshot();
      // A nameless term is promoted to public and normalized; the next step calls
      // getName().startsWith, so it relies on normalization having given it a name.
      if (getName() == null) { // check for promote
         setLocal(false);
         normalize();
      }

      if (!getName().startsWith("plot_")) {
         setName("plot_" + getName());
      }

      becomeDirty();
   }

   /**
    * Returns false without changes when the unformatted name equals the current one. Otherwise the
    * name is formatted, checked against user naming rules, re-checked for special status and
    * applied, and the term becomes public.
    */
   public boolean callRename(String name) {
      assert name != null;
      String myName = getName();
      if (myName != null && myName.equals(name)) {
         return false;
      }

      name = formatName(name);
      TermInfo.checkUserName(name, this);
      takeSnapshot();
      checkForSpecial(name);
      rename(name);
      setLocal(false);
      becomeDirty();
      return true;
   }

   public TermVodel callReplace(TermVodel target) {
      lookBeforeReplace(target);
      takeSnapshot();
      assert getParent() != null;

      // Dragging an ancestor into its own descendant is refused before anything moves.
      if (isDescendantOf(target)) {
         throw new DataEntryException(
               "Cannot drag a term to be a decendent of itself -- " +
                     "it would destroy the space/time continuum");
      }
      TermVodel parentTarget = (TermVodel) target.getParent();
      // Two siblings whose types fit each other simply swap places, and no clipboard entry is
      // made.
      if (parentTarget == getParent() && getOpType().accepts(target.getCurrentType())) {
         parentTarget.getChildren().swap(this, target);
         return target;
      }

      // A target still in a tree is cut out first (to the clipboard), and this term is saved to
      // the clipboard after the target takes its place.
      if (parentTarget != null) {
         target.cutTerm(true);
      }
      TermVodel theNewMe = replaceWith(target, true);
      saveToClipboard();

      assert isAttached();

      theNewMe.getParent().normalize();

      theNewMe.becomeDirty();

      return theNewMe;
   }

   /**
    * An Operator value turns the term into that operation. Any other value turns the term into the
    * value term for its op type and fills it; a UserException while filling is reported, and the
    * empty value term is returned instead.
    */
   public TermVodel callSetValue(Object value) {
      takeSnapshot();

      if (value instanceof Operator) {
         return becomeOp((Operator) value);
      }

      assert !(this instanceof ValueTermVodel);

      Vodel parent = getParent();
      ValueTermVodel theNewMe = Ops.getValueFor(op.opType).become(this);
      assert theNewMe.getParent() == parent;
      
      if (value != null) {
         try {
         return theNewMe.populateUserValue(value);
         } catch (UserException e) {
            Env.getRenderingService().report(e);
         }
      }

      // A term that is no longer attached after the change is killed.
      checkIfDeathShouldBeTriggered();
      theNewMe.becomeDirty();
      return theNewMe;
   }

   /**
    * The type check happens before the snapshot, so a refused conversion leaves no undo entry.
    */
   public final TermVodel callToExpr(final Operator op, Boolean tryToWrap) {
      assert isRendered();
      checkCanReplace(op);
      takeSnapshot();
      assert isRendered();

      TermVodel theNewMe = convertToExpr(op, tryToWrap);
      checkIfDeathShouldBeTriggered();
      theNewMe.becomeDirty();
      return theNewMe;
   }

   /**
    * A value term can gain a sibling argument only when its parent's operator takes varargs. Other
    * terms depend on their own operator; an unattached value term is logged and refused.
    */
   public boolean canAddArg() {
      TermVodel target = this;
      if (target instanceof ValueTermVodel) {
         TermVodel parent = (TermVodel) getParent();
         if (parent == null) {
            Log.severe("Why are we adding an argument to unnattatched " + toPrettyString());
            return false;
         } else if (parent.op.isVarArg()) {
            return true;
         }
         return false;

      }

      return op.isVarArg();
   }

   /**
    * op.mustBeLocal acts in three ways: null allows either, TRUE requires local, FALSE forbids
    * local. Only a local term that is not forbidden from being local can be given a name.
    */
   public boolean canAddVar() {
      return isLocal() && op.mustBeLocal != Boolean.FALSE;
   }

   /**
    * Time operators can only replace time operators. Every other case is decided by the target
    * operator.
    */
   public final boolean canBecome(Operator op) {
      if (op instanceof TimeOp) {
         return this.op instanceof TimeOp;
      }
      return op.canBecome(this);
   }

   public boolean canBecome(OpType opType) {
      return opType.accepts(getCurrentType());
   }

   /**
    * Only children of a sequence operator with at least two children can be disabled; the parent
    * is assumed to be non-null.
    */
   public boolean canBeDisabled() {
      TermVodel parent = (TermVodel) getParent();
      if (parent.op instanceof AbstractSeqOp) {
         int numChildren = parent.getChildCount();
         return numChildren > 1;

      }
      return false;

   }

   /**
    * Only a DataEditorPage tracks vars through its cuz, which must be present on that page.
    */
   public void checkForCuzChange() {
      if (Env.getPage() instanceof DataEditorPage) {
         DataEditorPage page = (DataEditorPage) Env.getPage();
         assert page != null;
         assert page.cuz != null;
         page.cuz.checkVar(this);
      }

   }

   public void checkForSpecial(String name) {

      // reset before the service decides again
      if (special) {
         special = false;
      }
      SpecialVarService.get().checkForSpecial(this, name);
   }

   public void checkType(OpType opType) {
      checkType(getCurrentType(), opType);
   }

   /**
    * Throws a UserException with an HTML message when the expected type does not accept the actual
    * one.
    */
   public void checkType(OpType type, OpType opType) {
      if (!opType.accepts(type)) {
         throw new UserException("<HTML><b>" + getHandle() + "</b> should be of type " +
               opType.getLabel() + " rather than " + type.getLabel(), true);
      }

   }

   /**
    * Root terms cannot be cut. The parent's removeTerm decides how the tree closes the gap and
    * returns the term to focus next.
    */
   public TermVodel cutTerm(boolean saveToCutBuffer) {
      assert !(op instanceof RootOp);
      TermVodel parent = (TermVodel) getParent();
      TermVodel nextFocus = parent.removeTerm(this);

      if (saveToCutBuffer) {
         saveToClipboard();
      }
      becomeDirty();

      return nextFocus;
   }

   /**
    * Unlike cutTerm, the removed term is killed with its children instead of being kept on the
    * clipboard.
    */
   public TermVodel deleteTerm() {
      TermVodel parent = (TermVodel) getParent();
      TermVodel nextFocus = parent.removeTerm(this);

      if (isLive()) {
         kill(true);
      }
      becomeDirty();
      return nextFocus;
   }

   @Override
   public void endNormalize() {
      assert isLive();
      // Every child gets the same shared start column value.
      for (int i = 0; i < getChildCount(); i++) {
         TermVodel term = getChild(i);

         term.startCol = startColCount;
      }
      verify();

      // Reaching the assertion means a term whose operator forbids local mode is still local while
      // on the page.
      if (op.mustBeLocal == Boolean.FALSE) {
         if (isLocal() && isDescendantOf(Env.getPage())) {
            assert false : this + " is local mode and it is not allowed to be";
         }
      }

   }

   public void ensurePublicName() {
      assert !(op instanceof RootOp);

      // The name is cleared before leaving local mode so that the naming service creates a fresh
      // public name.
      if (isLocal()) {
         setName(null);
         setLocal(false);
         Env.getNamingService().createName(this);
      }

   }

   public TermVodel getChild(int i) {
      return (TermVodel) super.getChild(i);
   }

   /**
    * A term without an operator accepts anything; otherwise the operator may compute the type from
    * this term's children.
    */
   public OpType getCurrentType() {
      if (op == null) {
         return OpType.wildcardOp;
      }
      return op.getCurrentType(this);
   }

   /**
    * The visitor stops at the first value term whose value is null, and visit returns that term.
    */
   public TermVodel getFirstEmptyValueTerm() {
      return (TermVodel) getChildren().visit(new VodelVisitor<ValueTermVodel>(ValueTermVodel.class) {

         public boolean beginVisit(ValueTermVodel vodel) {
            if (vodel.getValue() == null) {
               stop(vodel);
            }
            return true;
         }


      });

   }

   /**
    * A public name wins. Without an operator, the handle is positional, such as "Arg 2 of myVar".
    * Otherwise the operator builds it.
    */
   public String getHandle() {
      if (!isLocal() && getName() != null) {
         return getName();
      }

      if (op == null) {
         if (getParent() instanceof TermVodel) {
            int index = getParent().getChildren().indexOf(this);
            if (index > -1) {
               return "Arg " + index + " of " +
                     ((TermVodel) getParent()).getHandle();
            }
         }

         return getClass().getSimpleName() + " instance";
      }

      return op.getHandle(this);
   }

   public List<ValueTermVodel> getLeaves() {
      List<ValueTermVodel> leaves = new ArrayList<>();
      // dump fills the list with every ValueTermVodel below this term; the raw List cast lets it
      // accept the typed list.
      getChildren().dump((List) leaves, ValueTermVodel.class);
      return leaves;

   }

   /**
    * Walks up from this term to the nearest varargs operator and stops before any RootTermVodel;
    * returns null if there is none.
    */
   public Operator getOpForAddArg() {
      TermVodel target = this;
      while (target != null && !(target instanceof RootTermVodel)) {

         if (target.op.isVarArg()) {
            return target.op;
         }
         target = (TermVodel) target.getParent();
      }
      return null;
   }

   public OpType getOpType() {
      return op.opType;
   }

   /**
    * A detached term fails checkDead or the assertion. With assertions off, it falls back to the
    * wildcard type.
    */
   public OpType getRequestedType() {
      if (getParent() == null) {
         checkDead();
         assert getParent() != null : toPrettyString() + " should have a a parent";
         return OpType.wildcardOp;
      }

      TermVodel parent = (TermVodel) getParent();
      return parent.op.getChildType(getIndex());
   }

   /**
    * Recurses up through TermVodel parents; this implementation returns null once the parent is no
    * longer a term.
    */
   public RootTermVodel getRootTerm() {
      Vodel parent = getParent();
      if (parent instanceof TermVodel) {
         return ((TermVodel) parent).getRootTerm();
      } else {
         return null;
      }
   }

   public String getSimpleName() {
      String name = getName();

      return getSimpleName(name);
   }

   /**
    * Reads the strategy from the current EditorPage rather than from the `strategy` field.
    */
   public StrategyVodel getStrategy() {
      EditorPage page = (EditorPage) Env.getPage();
      return page.strategy;
   }

   public ArrayList getSuggestions(String text) {
      return new TermSuggestor(text, this);
   }

   @Override
   public String getToolTip() {
      // An explicitly set tooltip wins. Value terms then have none, special vars get the service's
      // text, and the rest use the operator's.
      String tooltip = super.getToolTip();
      if (tooltip != null) {
         return tooltip;
      }

      if (op instanceof ValueOp) {
         return null;
      }
      if (special) {
         return SpecialVarService.get().getToolTipFor(getName());
      }

      return op.getToolTip();
   }

   public Object getValue() {
      return null;
   }

   public boolean hasCustomTooltip() {
      return super.getToolTip() != null;
   }

   /**
    * Walks up the ancestors. The term counts as attached when any ancestor is global, is the
    * current strategy, or is held in the clipboard.
    */
   public boolean isAttached() {
      StrategyVodel strat = StrategyVodel.get();
      Vodel parent = this;
      while (parent != null) {
         if (parent.isGlobal()) {
            return true;
         }

         if (parent == strat || strat.clipboard.isClipped(parent)) {
            return true;
         }

         parent = parent.getParent();
      }
      return false;
   }

   /**
    * A named public term, or any child of a vertically laid out parent, prints its body on its own
    * line.
    */
   public boolean isBodyOnOwnLine() {
      boolean hasVar = !isLocal() && getName() != null;
      boolean isVertical = getParent() instanceof TermVodel &&
            ((TermVodel) getParent()).verticalLayout;
      return (hasVar || isVertical);

   }

   /**
    * returns true if every child is an empty value term
    */
   public boolean isEmpty() {

      // A term with no children also counts as empty.
      for (TermVodel child : iter()) {
         if (child instanceof ValueTermVodel && child.isEmpty()) {
            continue;
         }
         return false;
      }
      return true;
   }

   public boolean isEmptyValue() {
      return false;
   }

   /**
    * A last child is last on its line unless its parent is a template. A local parent defers to
    * its own position, while a named parent ends the line.
    */
   public boolean isLastOnLine() {
      if (isRootTerm()) {
         return true;
      }
      if (isLastChild()) {
         TermVodel parent = (TermVodel) getParent();
         if (parent.op instanceof TemplateOp) {
            return false;
         }

         if (parent.isLocal()) {
            return parent.isLastOnLine();
         } else {
            return true;
         }
      } else {
         return false;
      }

   }

   public boolean isLeaf() {
      return getChildCount() == 0;
   }

   public final boolean isNailedDown() {
      return nailedDownVar;
   }

   public boolean isPlotted() {
      String name = getName();
      return name != null && (name.startsWith("plot_") || name.startsWith("plot-"));
   }

   public boolean isReadOnlyVar() {
      return isReadOnly() || readOnlyVar;
   }

   public boolean isRootTerm() {
      return op instanceof RootOp;
   }

   /**
    * Root terms are always system vars. An unnamed term never is. A named one is when it is never
    * rendered or starts with "affirm_".
    */
   public final boolean isSystemVar() {
      if (isRootTerm()) {
         return true;
      }
      String name = getName();
      if (name == null) {
         return false;
      }
      if (isNeverRendered()) {
         return true;
      }
      return name.startsWith("affirm_");
   }

   public boolean isVarRoot() {
      return op.equals(Ops.VAR_ROOT);

   }

   public Iterable<TermVodel> iter() {
      checkDead();
      // The vodel itself is iterable over its children; the raw assignment exposes it as an
      // iterable of terms after checking the term is not dead.
      Iterable iter = this;
      return iter;
   }

   @Override
   public void kill(boolean recurseChildren) {
      // A registered, current term first clears every reference to it in a live strategy and drops
      // its name.
      if (isRegistered() && isCurrent()) {
         EditorPage page = (EditorPage) Env.getPage();
         StrategyVodel strat = page.strategy;
         if (strat.isLive()) {
            for (ValueTermVodel v : strat.getValueTerms()) {
               if (v.getValue() == this) {
                  v.setValue(null, false);
               }
            }
         }
         setName(null);
      }
      super.kill(recurseChildren);

   }

   public void lookBeforeReplace(TermVodel theNewMe) {
      // Refuses, with an HTML message naming both terms and types, when this slot's type can
      // neither accept nor convert the new term's type. Otherwise it takes an undo snapshot.
      if (getOpType().cannotAcceptOrConvert(theNewMe.getCurrentType())) {
         throw new DataEntryException("<HTML><b>" + getHandle() + "</b> is a " +
               getCurrentType().getLabel() + "<br><b>" + theNewMe.getHandle() + "</b> is a " +
               theNewMe.getCurrentType().getLabel() +
               "<br> therefore, you cannot swap them");
      }
      takeSnapshot();
   }

   /**
    * Flattens nested uses of the same infix operator. For a parent a + b, replacing b with c + d
    * removes b and appends c and d, giving a + c + d. The loop relies on add detaching each child
    * from theNewMe.
    */
   public boolean maybeRewriteInfix(TermVodel theNewMe) {
      if (theNewMe.op instanceof InfixOp && getParent() instanceof TermVodel) {
         TermVodel parent = (TermVodel) getParent();
         if (parent.op == theNewMe.op) {
            parent.remove(this);
            while (theNewMe.hasChildren()) {
               parent.add(theNewMe.getChild(0));
            }
            return true;

         }
      }
      return false;

   }

   public void repairAfterPaste(StrategyVodel strategy, HashSet<TermVodel> vars) {
      // Pasted terms may come from another strategy, so the field is rewritten for each node.
      if (this.strategy != strategy) {
         this.strategy = strategy;

         config(()->"Repaired " + toHandle() + " after paste to " + strategy.toHandle());
      }
      // A public name not registered to this term gets "_copy" appended until it is free; "rsi",
      // with "rsi" and "rsi_copy" taken, becomes "rsi_copy_copy". The term is then registered and
      // recorded in vars.
      if (!isLocal() && Env.get(getName()) != this) {
         // give the pasted var a free name and register it
         assert !isDead();
         assert getName() != null : "how did " + this + " get a null name?";
         String currentName  = getName();
         while (Env.get(currentName) != null) {
            currentName = currentName + "_copy";
         }
         
         setRawName(currentName);
         Env.register(this);
         vars.add(this);
      }

      for (TermVodel child : iter()) {
         child.repairAfterPaste(strategy, vars);
      }

   }

   /**
    * Puts theNewMe in this term's slot and returns what was finally placed there, which may be a
    * wrapper. A term without a parent only logs the problem and returns theNewMe unplaced.
    */
   public final TermVodel replaceWith(TermVodel theNewMe, boolean stealVar) {
      TermVodel parent = (TermVodel) getParent();
      if (parent == null) {
         Log.severe("Since " + toHandle() + " has no parent, " +
               theNewMe.toHandle() + " cannot replace it");
         return theNewMe;
      }

      int index = getIndex();
      // The check uses the slot's type from the parent operator, not this term's own type.
      OpType argType = parent.op.getChildType(index);

      if (argType.cannotAcceptOrConvert(theNewMe.getCurrentType())) {
         throw new UserException("Cannot replace " + this.toHandle() + " with " +
               theNewMe.toHandle() + " because " + parent.toHandle() + " can't accept it", true);
      }
      assert theNewMe != this;
      // The new term is detached from any old parent first, so it never sits in two places.
      if (theNewMe.getParent() != null) {
         TermVodel oldParent = (TermVodel) theNewMe.getParent();
         oldParent.removeTerm(theNewMe);
      }

      // Percentage weights placed in a boolean slot are wrapped as "weights != 0".
      if (theNewMe.op == Ops.PERCENTAGE_WEIGHTS && argType == OpType.boolOp) {
         TermVodel booleanWrapper = new TermVodel();
         booleanWrapper.add(theNewMe);
         booleanWrapper.add(new ValueTermVodel(0));
         booleanWrapper.becomeOp(Ops.NOT_EQUALS);
         theNewMe = booleanWrapper;
      }
      // become may wrap a numeric term in a comparison, or return null when the slot cannot take
      // it.
      TermVodel cand = theNewMe.become(argType);
      if (cand == null) {

         throw new UserException("Cannot replace " + this.toHandle() + " with " +
               theNewMe.toHandle(), false);
      }
      theNewMe = cand;

      // Removing and re-adding at the saved index keeps the new term in this term's position.
      parent.remove(this);
      parent.add(index, theNewMe);

      // A nailed-down name always moves to the replacement; otherwise it moves only when stealVar
      // asks for it.
      if (isRegistered()) {

         if (isNailedDown()) {
            theNewMe.stealName(this);
            assert !isNailedDown();
         } else if (stealVar) {
            theNewMe.stealName(this);
         }
      }

      // Only a parent that was already normalized is normalized again, so its new child gets
      // strategy and depth.
      if (parent.isNormalized()) {
         parent.normalize();
      }

      StrategyVodel strat = parent.getStrategy();

      if (strat != null) {
         strat.lastAdded = theNewMe;
      }

      return theNewMe;
   }

   public void reportWrongType(OpType argType) {
      errorMessage = op + " cannot be used where a " + argType + " is expected";
   }

   /**
    * Uses the `strategy` field, so the term must have been normalized.
    */
   public void saveToClipboard() {
   
      strategy.clipboard.addClip(this);

   }

   @Override
   public final void setLocal(boolean isLocal) {
      // Asserts against illegal modes for operators that require or forbid local mode.
      if (op != null && op.mustBeLocal != null) {
         if (op.mustBeLocal && isLocal) {
            assert isLocal : this + "  must be local";
         } else {
            assert !isLocal : this + " cannot be local";
         }
      }
      // An unchanged mode returns early; a real change renormalizes an attached, normalized term.
      if (isLocal == isLocal()) {
         return;
      }

      super.setLocal(isLocal);

      if (isNormalized() && getParent() != null) {
         normalize();
      }

   }

   public final void setNailedDown(boolean nailedDown) {
      nailedDownVar = nailedDown;
   }

   @Override
   public void setName(String newName) {
      if (newName != null) {
         // A non-null name is checked against existing names before being set; null simply clears
         // it.
         TermInfo.checkDuplicate(newName, this);
      }
      super.setName(newName);
   }

   /**
    * True means the operator can be swapped in place rather than wrapping this term. Choice
    * operators swap when the parent still accepts the old return type, and ONLYIF can become
    * IF_ELSE.
    */
   public final boolean shouldInsertReplace(Operator newOp) {
      boolean isCompatable = op.isCompatibleSignature(newOp, this);

      if (!isCompatable && op instanceof IsChoice && newOp instanceof IsChoice) {
         TermVodel parent = (TermVodel) getParent();
         if (parent == null || parent.op.accepts(op.getReturnType())) {
            return true;
         }
      } else if (newOp == Ops.IF_ELSE && op == Ops.ONLYIF) {
         return true;
      }

      return isCompatable;
   }

   /**
    * Like deepCopy, but every node, named or not, is mapped from original to copy.
    */
   public TermVodel snapshot(HashMap<TermVodel, TermVodel> mapping) {
      TermVodel snapshot = (TermVodel) copy();
      snapshot.setWidget(null);
      mapping.put(this, snapshot);

      for (TermVodel child : iter()) {
         TermVodel grandchild = child.snapshot(mapping);
         snapshot.getChildren().adopt(-1, grandchild);
      }

      return snapshot;
   }

   public void takeSnapshot() {
      checkDead();
      // Before normalization there is no strategy, so no undo entry is taken.
      if (strategy != null) {
         strategy.undoBuffer.takeSnapshot(this);
      }

   }

   /**
    * Moves this term into a new VAR_ROOT root and leaves a reference in its old slot. A local term
    * is named after its old name plus "_expr" ("x" becomes "x_expr"); a generated name is used
    * when there is no old name, it already contains "_expr", or the "_expr" name is taken.
    */
   public RootTermVodel tearOffVar() {
      String oldName = getName();
      ValueTermVodel ref = new ValueTermVodel();

      // The reference takes the slot without stealing the name, since the torn-off term keeps it.
      this.replaceWith(ref, false);

      if (isLocal()) {
         setLocal(false);
         if (oldName == null || oldName.contains("_expr") ||
               Env.get(oldName + "_expr") != null) {
            TermNamer.get().createName(this);
         } else {
            setName(oldName + "_expr");
         }

      }

      assert !isNailedDown();
      assert !readOnlyVar;
      RootTermVodel macro = new RootTermVodel("var" + StringUtil.upperCaseFirstLetter(getName()),
            getName(), null, Ops.VAR_ROOT);
      macro.add(this);

      getStrategy().add(macro);
      // The reference is pointed at the torn-off term, now the macro's only child.
      ref.setValue(macro.getChild(0), false);

      return macro;

   }

   @Override
   public final void toPrettyString(String prefix, StringBuilder accum) {
      // Named sub-terms are printed by name and pushed on the stack. Each is then printed in its
      // own ruled section, and printing them may push more, so the loop runs until none remain.
      Stack stack = new Stack();
      toPrettyString(prefix, accum, stack);
      while (!stack.isEmpty()) {
         TermVodel var = (TermVodel) stack.pop();
         accum.append(prefix + "-------------" + var.getName() + "-------------" + prefix);
         var.op.toPrettyString(var, prefix, accum, stack);
      }

   }

   public void toPrettyString(String prefix, StringBuilder accum, Stack<TermVodel> vars) {
      assert op != null : this + " has no op";
      // A named term prints only its name when nested; the outermost term, with nothing
      // accumulated yet, always prints its body.
      if (!isLocal() && accum.length() != 0) {
         accum.append(getName());
         vars.add(this);
      } else if (accum.length() > 0 && getChildCount() > 1 && !isBodyOnOwnLine()) {
         accum.append("(");
         op.toPrettyString(this, "\n", accum, vars);
         accum.append(")");
      } else {
         op.toPrettyString(this, "\n", accum, vars);
      }

   }

   @Override
   public String toString() {
      // Never throws, so it is safe in logs; any failure is logged and a generic label is
      // returned.
      try {
         if (isDead()){
         return "Dead " + getHandle();
         }
         return getHandle();
      } catch (Throwable e) {
         Log.severe(e);
         return getClass().getSimpleName() + " instance ";
      }

   }

   public void typeCheck() {
      op.typeCheck(this);

   }

   public String validate() {
      // Institutional operators are refused for non-institutional accounts before the operator's
      // own validation runs.
      if (op.isInstitutional && !AuthService.get().isInstitutional()) {
         return "<HTML> Cannot use <b>" + op.getLabel() +
               "</b> operator as you are not an institutional level member. " +
               "Please upgrade your account to get access.";

      }
      return op.validate(this);
   }

   public boolean verify() {
      return op.verify(this);
   }

   protected void becomeDirty() {
      // Nothing is marked without a page or a live strategy. Killed terms, and normalized terms
      // that are rendered, mark the strategy dirty and the page out of date.
      if (Env.getPage() == null || strategy == null || strategy.isDead()) {
         return;
      }
      if (killed || (isNormalized() && !isNeverRendered())) {
         strategy.setDirty(true);
         checkForCuzChange();

         Env.getPage().setOutOfDate(true);
      }
   }

   protected void checkCanReplace(final Operator op) {
      if (!getOpType().canAcceptOrConvert(op.opType)) {
         // Under a root, a variable's type is fixed, while another root accepting the new type
         // allows the change.
         if (getParent() instanceof RootTermVodel) {
            Operator parentOp = ((TermVodel) getParent()).op;
            if (parentOp == Ops.VAR_ROOT) {
               throw new DataEntryException(
                     "Sorry, you can't change the type of a variable once you have created it.");
            } else if (parentOp.accepts(op.opType)) {
               return;
            }
         }
         String label = op.getLabel();
         // Labels shorter than three characters fall back to the operator's synonym in the
         // message.
         if (label.length() < 3) {
            label = op.syn;
         }
         throw new DataEntryException(
               "<HTML><b>" + this.getHandle() + "</b> cannot be a <b>" +
                     label + "</b> because it needs to return a " +
                     getOpType().getLabel() + " rather than a " + op.opType.getLabel());
      }
   }

   protected TermVodel convertToExpr(final Operator op, Boolean tryToWrap) {
      boolean replace;
      // A null tryToWrap lets shouldInsertReplace decide. FALSE replaces only when the current
      // type accepts the new one, and TRUE always wraps.
      if (tryToWrap == null) {
         replace = shouldInsertReplace(op);
      } else if (tryToWrap == Boolean.FALSE) {
         replace = getCurrentType().accepts(op.opType);
      } else {
         replace = false;
      }

      if (replace) {
         Log.config("replacing " + this.op + " with " + op, "vodel");
         TermVodel vodel = becomeOp(op);
         assert vodel == this;
         return vodel;
      } else {
         Log.config("wrapping " + this.op + " to " + op, "vodel");
         // When wrapping, the new term takes this slot and its name. The children built by its
         // constructor are removed, this term becomes its only child, and becomeOp is applied
         // again so that the operator arranges its arguments around it.
         TermVodel replacement = new TermVodel(op);
         TermVodel result = replaceWith(replacement, true);
         readOnlyVar = false;

         replacement.getChildren().removeAll(true);
         replacement.add(this);
         replacement.becomeOp(op);
         return result;
      }
   }

   protected TermVodel insertNewParent(TermVodel newParent) {
      getParent().replace(this, newParent);
      newParent.add(this);
      return newParent;

   }

   protected boolean isAllowed(Vodel child) {
      return child instanceof TermVodel;
   }

   protected TermVodel removeTerm(TermVodel child) {
      // A parent whose children are all empty value terms is deleted as a whole instead.
      if (isEmpty()) {
         return deleteTerm();
      }
      boolean emptyChild = (child instanceof ValueTermVodel && child.getValue() == null);
      if (op instanceof AbstractSeqOp) {

         if (op == Ops.IF_ELSE) {
            return ((IfElseOp) op).removeChild(this, child);
         }
         AbstractSeqOp abOp = (AbstractSeqOp) op;
         return removeTermFromSeqOp(child, emptyChild, abOp);

      } else if (op instanceof TemplateOp) {
         TemplateOp template = (TemplateOp) op;
         return removeTermFromTemplate(child, emptyChild, template);

      } else {
         // Operators that are neither sequences nor templates do not support removal.
         throw new DataEntryException("Cannot handle removing :" + child + " from " + this);
      }
   }

   protected final void rename(String name) {
      // Only a term that already had a public name has references to refresh.
      boolean replacement = getName() != null && !isLocal();
      setName(name);
      becomeDirty();

      if (replacement) {
         // refresh references to the renamed var
         updateReferences();
      }
      checkForVerticalLayoutChange();
   }

   /**
    * Takes the registered mark's name. The mark becomes local when its operator allows it, or gets
    * a generated name. The nailed-down flag moves to this term, and value terms that pointed at
    * the mark now point here.
    */
   protected void stealName(TermVodel mark) {
      if (mark.isRegistered()) {
         String name = mark.getName();
         mark.readOnlyVar = false;
         mark.setName(null);
         if (mark.op.isLocalAllowed()) {
            mark.setLocal(true);
         } else {
            TermNamer.get().createName(mark);
         }
         if (mark.isNailedDown()) {
            setNailedDown(true);
            mark.setNailedDown(false);
         } else {
            setNailedDown(false);
         }

         setName(name);
         setLocal(false);

         EditorPage page = (EditorPage) Env.getPage();
         StrategyVodel strat = page.strategy;

         for (ValueTermVodel v : strat.getValueTerms()) {
            if (v.getValue() == mark) {
               v.setValue(this, false);
            }
         }
         checkForVerticalLayoutChange();
      }
   }

   /**
    * A change in layout clears the widget so that it is rebuilt.
    */
   private void checkForVerticalLayoutChange() {

      boolean wasVertical = verticalLayout;
      op.checkForVerticalLayout(this);
      if (wasVertical != verticalLayout) {
         setWidget(null);
      }

   }

   private void checkIfDeathShouldBeTriggered() {
      if (isLive() && !isAttached()) {
         kill(true);
      }
   }

   /**
    * Only public-named terms are recorded, since only they can be referenced by value terms.
    */
   private TermVodel deepCopy(HashMap<TermVodel, TermVodel> varsWithinCopy) {

      TermVodel copy = (TermVodel) copy();

      copy.setWidget(null);
      if (!isLocal()) {
         varsWithinCopy.put(this, copy);
      }

      for (TermVodel child : iter()) {
         TermVodel childClone = child.deepCopy(varsWithinCopy);
         copy.getChildren().adopt(-1, childClone);
      }

      return copy;
   }

   private TermVodel removeTermFromSeqOp(
         TermVodel child, boolean emptyChild, AbstractSeqOp abOp) {
      // Removal is plain while there are more children than the minimum, except that comparisons
      // keep any child that is not empty.
      boolean safelyRemoved = getChildCount() > abOp.minArgs;

      if (safelyRemoved && (op == Ops.LESS_THAN || op == Ops.GREATER_THAN) && !emptyChild) {
         safelyRemoved = false;
      }

      if (safelyRemoved) {
         super.remove(child);

      } else if (op instanceof InfixOp && op.opType == ((AbstractSeqOp) op).argType &&
            getChildCount() == 2 && emptyChild) {
         TermVodel other = getChild(1);
         if (other == child) {
            other = getChild(0);
         }

         other.removeFromParent();

         return replaceWith(other, true);

      } else if (emptyChild) {
         return deleteTerm();
      } else {
         // Otherwise the removed child's slot is refilled with a fresh child from the operator, so
         // the argument count stays valid.
         int argIndex = child.getIndex();

         TermVodel focusOn = abOp.createChild(argIndex);
         child.replaceWith(focusOn, false);
         assert focusOn.isDescendantOf(Env.getPage());
      }
      return this;
   }

   private TermVodel removeTermFromTemplate(
         TermVodel child, boolean emptyChild, TemplateOp template) {
      // Removing an empty child replaces the whole term with another non-slave child of the same
      // type as this term; the last one found wins. If there is none, the term is deleted.
      if (emptyChild) {
         TermVodel replaceMe = null;
         for (int i = 0; i < getChildCount(); i++) {
            TermVodel cand = getChild(i);
            TemplateOp.Arg arg = template.childArgs.get(i);

            if (cand != child && !arg.isSlave()) {
               if (cand.getCurrentType().equals(getCurrentType())) {
                  replaceMe = cand;
               }
            }
         }
         if (replaceMe == null) {
            return deleteTerm();
         }

         replaceMe.removeFromParent();

         return replaceWith(replaceMe, true);
      } else {
         // A non-empty child gets a fresh child for its argument, created before the old one is
         // removed.
         int argIndex = child.getIndex();
         ((TemplateOp) op).createChildForArg(this, argIndex);
         super.remove(child);
      }

      return this;
   }

   private void updateReferences() {
      EditorPage page = (EditorPage) Env.getPage();
      StrategyVodel strat = page.strategy;
      String name = getName();

      // Each reference is cleared and then set again so that it picks up the new name; with a null
      // name it stays cleared.
      for (ValueTermVodel v : strat.getValueTerms()) {
         if (v.getValue() == this) {
            v.setValue(null, false);
            if (name != null) {
               v.setValue(this, false);
            }
         }
      }
   }

}
