package eye.vodel.term;

import eye.vodel.Vodel;
import eye.vodel.common.TextAreaVodel;
import eye.vodel.common.TextBoxVodel;

/**
 * The title and description of a page's record. They are saved as the record's "label" and "description".
 */
public class PageSummaryVodel extends Vodel {

	public final TextBoxVodel labelBox;

	public final TextAreaVodel description;

	public PageSummaryVodel(String name) {
		setName(name);
		labelBox = add(new TextBoxVodel("label"));
		labelBox.setLabel("Title");
		description = add(new TextAreaVodel("description"));
		description.setLabel("Description");
	}
}
