/*
 * Multi-line text field with html on and a size of 40 characters by 4 visible lines by default.
 */
package eye.vodel.common;

/**
 * A text input of several lines, html by default.
 */
public class TextAreaVodel extends StringVodel {

	public boolean isHtml = true;

	private int characterWidth = 40;

	private int visibleLines = 4;

	public TextAreaVodel() {
	}

	public TextAreaVodel(String name) {
		super(name);
	}

	public int getCharacterWidth() {
		return characterWidth;
	}

	public int getVisibleLines() {
		return visibleLines;
	}

	/**
	 * Unlike the FieldVodel setters, these store the value without calling refresh.
	 */
	public void setCharacterWidth(int characterWidth) {
		this.characterWidth = characterWidth;
	}

	public void setVisibleLines(int visibleLines) {
		this.visibleLines = visibleLines;
	}
}
