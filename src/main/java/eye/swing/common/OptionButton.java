package eye.swing.common;

import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.PartialSide;

import eye.swing.FieldView;
import eye.swing.Styles;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * Borders for option fields shown in headers.
 */
public class OptionButton {

	/** frames the field with a line on its top, titled with the label, in the given color */
	public static Border createPartualBorder(Color color, FieldView field, String label) {
		PartialLineBorder line = new PartialLineBorder(color, 1, PartialSide.NORTH);
		TitledBorder border = new TitledBorder(line, label, TitledBorder.LEFT, TitledBorder.TOP,
				Styles.Fonts.instructions, color);
		field.setBorder(border);
		// the title is the field's label, shown in full
		field.label.setVisible(false);
		field.getDisplay().setMinimumSize(new Dimension(border.getMinimumSize(field).width, 0));
		return border;
	}

}
