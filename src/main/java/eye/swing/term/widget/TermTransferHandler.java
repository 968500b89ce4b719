/*
 * Handles drag and drop onto one term widget. canImport accepts control-tree operator nodes whose
 * type the term accepts, and accepts any other drop as a dragged term the target can become.
 * importData hands the drop to doImport, which routes it by flavor to the control-tree, clipboard
 * or editor import. doStartDrag records the drag's start in static fields shared by every handler
 * and gives the glass overlay an image of the dragged widget.
 */
package eye.swing.term.widget;

import eye.page.stock.LoadTreeVodel;
import eye.page.stock.ToolTreeVodel;
import eye.swing.S;
import eye.swing.SwingRenderingService;
import eye.swing.pick.WatchlistView;
import eye.swing.stock.EditorView;
import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.page.Env;
import eye.vodel.term.Operator;
import eye.vodel.term.RootTermVodel;
import eye.vodel.term.TermVodel;
import eye.vodel.term.ValueTermVodel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import sun.awt.datatransfer.ClipboardTransferable;

public class TermTransferHandler extends AbstractTermTransferHandler {

	/**
	 * Reset to Integer.MAX_VALUE on each drag start and copied into the glass overlay's x
	 * position.
	 */
	public static int dragX;

	/**
	 * Container of the widget being dragged, overwritten at every drag start.
	 */
	public static TermContainer dragContainer;
	
	public TermVodel vodel;
	
	public TermTransferHandler(JComponent target, TermVodel vodel) {
		super(target, .5f);		
		this.vodel = vodel;
		// Only the ValueTermEditorTransferHandler subclass may be built without a term.
		assert this instanceof ValueTermEditorTransferHandler || this.vodel != null;
	}


	/**
	 * Returns true when the node was used and also after an exception has been reported, so a
	 * failed drop still counts as handled. Returns false for a property dropped on a non-value
	 * term and for unrecognised node styles.
	 */
	public static boolean importFromControlTree(TermVodel vodel, TransferHandler.TransferSupport support) {
		Transferable transfer = support.getTransferable();
		try {
			ControlNode node = (ControlNode) transfer.getTransferData(ControlTreeVodel.flavor);
			Log.fine(node + " is imported", "drag");
			if (node.style == ControlTreeVodel.Style.property || node.style == ControlTreeVodel.Style.institutionalProperty) {
				ToolTreeVodel.PropNode propNode = (ToolTreeVodel.PropNode) node;
				if (vodel instanceof ValueTermVodel) {
					TermView view = (TermView) vodel.getWidget();
					view.callInsertProp(propNode.prop);
					return true;
				} else
					return false;
			} else if (node.style == ControlTreeVodel.Style.op || node.style == ControlTreeVodel.Style.institutionalOp) {
				ToolTreeVodel.OpNode opNode = (ToolTreeVodel.OpNode) node;
				TermView view = (TermView) vodel.getWidget();
				view.callInsertOp(opNode.op);
				return true;
			}
			else if (node instanceof LoadTreeVodel.LoadNode) {
				TermView view = (TermView) vodel.getWidget();
				EditorView pageView = (EditorView) S.root;												
				pageView.insertFormula((LoadTreeVodel.LoadNode) node, view, pageView instanceof WatchlistView);													
				return true;
			}
		} catch (Throwable e) {
			Env.getRenderingService().report(e);
			return true;
		}
		return false;
	}

	@Override
	public boolean canImport(TransferHandler.TransferSupport support) {
		boolean result = false;
		// Only operator nodes can pass this branch; any other control-tree node leaves the result
		// false.
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			ControlNode node = getControlNode(support);
			if (node instanceof ToolTreeVodel.OpNode) {
				Operator op = ((ToolTreeVodel.OpNode) node).op;
				result = vodel.getCurrentType().accepts(op.opType);
			}
		} else {// drop on Symbol
			TermVodel dragged = getTerm(support);
			result = vodel.canBecome(dragged.op);			
		}
		if (Log.isFine("drag"))
			Log.fine(vodel + " can Import:" + result , "drag");
		return result;
	}


	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	@Override
	public boolean importData(TransferHandler.TransferSupport support) {
		Log.fine(vodel + "start import from " + support.getTransferable(),  "drag");
		assert vodel != null;
		doImport(support);			
		Log.fine(vodel + "end import from " + support.getTransferable(),  "drag");
		// Reports success whatever doImport returned.
		return true;
	}
	
	/**
	 * From controltree, clipboard and from another editor
	 */
	protected boolean doImport(TransferHandler.TransferSupport support) {		
		if (support.isDataFlavorSupported(ControlTreeVodel.flavor)) {
			return importFromControlTree(vodel, support);
		} else if (!support.isDataFlavorSupported(termFlavor)) {						
			return importFromClipboard(support);			
		} else {// dropping in an editor
			return importFromEditor(support);
		}
	}

	@Override
	protected void doStartDrag() {
		if (vodel == null) {
			Log.warning("how did we start a drag without a vodel?");
			return;
		}
		Log.fine(() -> vodel + "start drag", "drag");
		TermView widget = (TermView) vodel.getWidget();
		T.setHighlight(widget);
		TermTransferHandler.dragX = Integer.MAX_VALUE;
		dragContainer = widget.getContainer();
		// When the widget has a var, the image takes in the var's parent as well as the container.
		if (widget.var != null)
			glass.setImage((JComponent) widget.var.getParent(), widget.getContainer());
		else
			glass.setImage(widget.getContainer());
		glass.x = dragX;
	}

	private boolean importFromClipboard(TransferHandler.TransferSupport support) {
		Transferable transfer = support.getTransferable();
		// dragging from clipboard
		if (transfer instanceof ClipboardTransferable) {
			ClipboardTransferable clipboard = (ClipboardTransferable) support.getTransferable();
			try {
				// Only a ValueTermEditor target can take pasted text.
				if (!(target instanceof ValueTermEditor))
					return false;
				String text = ((String) clipboard.getTransferData(DataFlavor.stringFlavor)).trim();
				// Only a single token under 80 characters is copied in; for example "AAPL" is set,
				// while "two words" is ignored, yet both still return true.
				if ((!text.contains(" ") && text.length() < 80))
					((ValueTermEditor) target).input.setText(text);
				return true;
			} catch (Exception e) {
				// Failures are only logged, so the method falls through to false.
				Log.config(vodel + " while importing from clipboard", e, "drag");
			}
		}
		return false;
	}

	/**
	 * transfer a Term from another Editor
	 */
	private boolean importFromEditor(TransferHandler.TransferSupport support) {		
		try {
			Transferable transfer = support.getTransferable();
			if (transfer.getTransferDataFlavors()[0] == ControlTreeVodel.flavor)
				return false;
			
			TermTransferHandler origin = (TermTransferHandler) transfer.getTransferData(termFlavor);
			TermVodel dragged = origin.vodel;
			RootTermVodel oldRoot = dragged.getRootTerm();			
			TermVodel vodel = this.vodel;
			// Refuses dropping a term on itself or on one of its own descendants, which would
			// place the term inside itself.
			if (dragged == vodel || vodel.isDescendantOf(dragged)) {
				return false;
			}			
			// The result is the term that now stands in this term's place; its root decides which
			// tree is re-rendered.
			TermVodel theNewMe = vodel.callReplace(dragged);
			// If the dragged term came from another root that is still alive, that root is deleted
			// once empty, or otherwise re-rendered without it.
			if (!oldRoot.killed && oldRoot != theNewMe.getRootTerm()) {
				if (oldRoot.getChildCount() == 0) {
					TermView v = (TermView) oldRoot.getWidget();					
					v.callDelete();	
				} else {
					assert oldRoot.isDescendantOf(Env.getPage());
					TermView.render(oldRoot, false);
				}
			}					
			TermView.render(theNewMe, true);									
			return true;
		}
		catch (Exception e) {
			// Errors are reported to the user and the import counts as failed.
			SwingRenderingService.get().report(e);			
		}
		
		return false;
	}	
	
}
