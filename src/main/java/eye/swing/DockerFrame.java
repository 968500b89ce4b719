package eye.swing;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * The main window; its content pane is the current page view.
 */
public class DockerFrame extends JFrame {

	public DockerFrame() {
		super("Equities Lab");
	}

	/** sizes the window to the screen and shows it */
	public void showFrame() {
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = new Dimension(Math.min(Sizes.PAGE_WIDTH, screen.width), Math.min(Sizes.PAGE_HEIGHT, screen.height));
		if (screen.width < Sizes.PAGE_WIDTH * 1.2 || screen.height < Sizes.PAGE_HEIGHT * 1.2) {
			size = new Dimension((int) (screen.width * 0.95), (int) (screen.height * 0.95));
		}
		setSize(size);
		setLocation(screen.x + (screen.width - size.width) / 2, screen.y + (screen.height - size.height) / 2);
		setVisible(true);
		toFront();
	}

}
