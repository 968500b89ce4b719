package eye.swing.term.widget;

import eye.util.logging.Log;
import eye.vodel.common.screen.controltree.ControlNode;
import eye.vodel.common.screen.controltree.ControlTreeVodel;
import eye.vodel.term.TermVodel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drag and drop of terms: the handler is itself what is dragged, so the drop side can ask it for the term.
 * Terms can also be dropped from the tools tree.
 */
public abstract class AbstractTermTransferHandler extends TransferHandler implements Transferable {
	public static final DataFlavor termFlavor = new DataFlavor(TermTransferHandler.class, "Formula term") {
		// handed over within the program as is, as Env does for ControlTreeVodel.flavor (not serialized)
		@Override
		public boolean isFlavorSerializedObjectType() {
			return false;
		}
	};
	protected final DataFlavor[] flavors = { termFlavor };
	/** the component the handler belongs to */
	public final JComponent target;
	/** the image shown while dragging */
	protected final DragImage glass;

	/**
	 * @param alpha opacity of the drag image
	 */
	public AbstractTermTransferHandler(JComponent target, float alpha) {
		this.target = target;
		this.glass = new DragImage(alpha);
	}

	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return this;
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : getTransferDataFlavors()) {
			if (f.equals(flavor)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		doStartDrag();
		return this;
	}

	/** prepares the drag: remembers what is dragged and makes the drag image */
	protected abstract void doStartDrag();

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		T.setHighlight(null);
	}

	/** the node dragged from the tools tree, or null */
	protected ControlNode getControlNode(TransferHandler.TransferSupport support) {
		try {
			return (ControlNode) support.getTransferable().getTransferData(ControlTreeVodel.flavor);
		} catch (Exception e) {
			Log.config("No control node in " + support.getTransferable(), e, "drag");
			return null;
		}
	}

	/** the term dragged from a formula, or null */
	protected TermVodel getTerm(TransferHandler.TransferSupport support) {
		try {
			TermTransferHandler origin = (TermTransferHandler) support.getTransferable().getTransferData(termFlavor);
			return origin.vodel;
		} catch (Exception e) {
			Log.config("No term in " + support.getTransferable(), e, "drag");
			return null;
		}
	}

	/**
	 * Makes the image shown under the mouse while dragging.
	 */
	protected class DragImage {
		private final float alpha;
		/** horizontal offset of the mouse in the image */
		public int x;

		DragImage(float alpha) {
			this.alpha = alpha;
		}

		public void setImage(JComponent source) {
			setImage(source, null);
		}

		/** an image of the source, the width of the row it sits in when a container is given */
		public void setImage(JComponent source, JComponent container) {
			int width = Math.max(1, source.getWidth());
			int height = Math.max(1, source.getHeight());
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			source.paint(g);
			g.dispose();
			setDragImage(image);
			setDragImageOffset(new Point(Math.min(Math.max(x, 0), width), 0));
		}
	}
}
