package eye.vodel.term;

import eye.vodel.Vodel;

/**
 * The terms cut or copied in the strategy's editor, most recent last. Each clip is kept under its own root
 * (with the clipboard op), so it stays a normal term of the strategy while it waits to be pasted.
 */
public class TermClipboardVodel extends Vodel {

	public TermClipboardVodel() {
		setLocal(true);
		setNeverRendered(true);
	}

	/** keeps the (detached) term as the most recent clip */
	public void addClip(TermVodel term) {
		if (term.getParent() != null) {
			term.removeFromParent();
		}
		RootTermVodel holder = new RootTermVodel();
		holder.becomeOp(Ops.CLIPBOARD_ROOT);
		holder.add(term);
		add(holder);
	}

	/** whether the vodel is the holder of a clip */
	public boolean isClipped(Vodel vodel) {
		return vodel != null && vodel.getParent() == this;
	}

	/** the most recent clip, left on the clipboard; null if there is none */
	public TermVodel peek() {
		RootTermVodel holder = getLastChild();
		if (holder == null || holder.getChildCount() == 0) {
			return null;
		}
		return holder.getChild(0);
	}

	/** takes the most recent clip off the clipboard (detached); null if there is none */
	public TermVodel popClip() {
		RootTermVodel holder = getLastChild();
		if (holder == null) {
			return null;
		}
		TermVodel clip = holder.getChildCount() == 0 ? null : holder.getChild(0);
		if (clip != null) {
			holder.remove(clip);
		}
		holder.kill(true);
		return clip;
	}
}
