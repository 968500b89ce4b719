package eye.vodel.school;

import eye.page.stock.PickFilterPage;
import eye.page.stock.RefVodel;
import eye.transfer.EyeType;

/**
 * A student's homework: a stock screener done for a course assignment.
 */
public class HomeworkFilterPage extends PickFilterPage {

	/** a professor looking at the homework as a student would: nothing is saved */
	public boolean fakeStudent;

	/** the course the homework is for */
	public RefVodel course;

	public HomeworkFilterPage() {
		super();
		setName("HomeworkFilterPage");
		dataPath = "HomeworkFilter";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.homework;
	}

	@Override
	protected void createScaffold() {
		super.createScaffold();
		course = add(new RefVodel("course", EyeType.course));
		course.setLabel("Course");
		course.setReadOnly(true);
	}
}
