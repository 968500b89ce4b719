package com.jidesoft.swing;

/**
 * A read-only multi-line label. Unlike MultilineLabel, which resets line wrap and focusability whenever the look and
 * feel updates it, it keeps the choices its user made.
 */
public class EyeMultilineLabel extends MultilineLabel {

	private Boolean lineWrap;
	private Boolean focusable;

	public EyeMultilineLabel(String text) {
		super(text);
	}

	@Override
	protected void adjustUI() {
		Boolean wrap = lineWrap;
		Boolean focus = focusable;
		super.adjustUI(); // calls setLineWrap(true) and setFocusable(false)
		lineWrap = wrap;
		focusable = focus;
		if (wrap != null)
			super.setLineWrap(wrap);
		if (focus != null)
			super.setFocusable(focus);
	}

	@Override
	public void setLineWrap(boolean wrap) {
		lineWrap = wrap;
		super.setLineWrap(wrap);
	}

	@Override
	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
		super.setFocusable(focusable);
	}
}
