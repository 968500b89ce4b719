package eye.vodel.common;

/**
 * A one line text input.
 */
public class TextBoxVodel extends StringVodel {

	public TextBoxVodel() {
	}

	public TextBoxVodel(String name) {
		super(name);
	}
}
