/*
 * A JideButton that registers itself as its own action listener in every constructor, so a
 * subclass handles clicks by overriding actionPerformed. The helper methods restyle the button.
 * asRaised returns the button itself, while actionWrap and wrap put it into a new EyePanel that
 * the caller adds in place of the button.
 */
package eye.swing;

import com.jidesoft.swing.JideButton;

import eye.swing.widget.EyePanel;
import eye.util.swing.ImageUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A button that is its own action listener: subclasses override actionPerformed.
 */
public class EyeButton extends JideButton implements ActionListener {

	public EyeButton() {
		configure();
	}

	public EyeButton(String text) {
		super(text);
		configure();
	}

	public EyeButton(String text, String toolTip) {
		super(text);
		setToolTipText(toolTip);
		configure();
	}

	public EyeButton(Icon icon, String toolTip) {
		super(icon);
		setToolTipText(toolTip);
		configure();
	}

	/**
	 * Empty by default, so a plain EyeButton does nothing when clicked.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/** a button drawn as a raised, bordered button */
	public EyeButton asRaised() {
		setButtonStyle(TOOLBOX_STYLE);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
				Styles.createEmptyBorder(2, 8, 2, 8)));
		setOpaque(true);
		return this;
	}

	/** the button as a link of the given color, after an icon */
	public EyePanel actionWrap(String icon, Color color) {
		// The gap between the icon and the link is scaled by Sizes, and there is no vertical gap.
		// The icon is scaled to the same 20-unit square.
		EyePanel panel = new EyePanel(new FlowLayout(FlowLayout.LEFT, Sizes.scale(4), 0));
		panel.add(new JLabel(ImageUtil.getScaledIcon(icon, Sizes.scale(20), Sizes.scale(20))));
		setButtonStyle(HYPERLINK_STYLE);
		setForeground(color);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The button is added after the icon, so it sits to the icon's right. Because a component
		// has only one parent, the returned panel must be placed in the layout instead of the
		// button.
		panel.add(this);
		return panel;
	}

	/** the button on a colored background */
	public EyePanel wrap(Color background, Color foreground) {
		EyePanel panel = new EyePanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(background);
		panel.setBorder(Styles.createEmptyBorder(2, 4, 2, 4));
		setForeground(foreground);
		// The button is made transparent so that the panel's background color shows behind it.
		setOpaque(false);
		panel.add(this, BorderLayout.CENTER);
		return panel;
	}

	private void configure() {
		addActionListener(this);
		// Clicking the button does not move keyboard focus to it.
		setFocusable(false);
	}

}
