package eye.vodel.school;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.EyeRef;
import eye.page.stock.HasAccountPage;
import eye.transfer.EyeType;
import eye.vodel.common.TableVodel;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

/**
 * A course a professor runs: its title and description, which the students joining it see.
 */
public class CoursePage extends HasAccountPage<PageSummaryVodel> {

	/** the course's homework, as the server lists it for the user */
	public TableVodel homework;

	public CoursePage() {
		setName("CoursePage");
		dataPath = "Course";
	}

	@Override
	public EyeType getRecordType() {
		return EyeType.course;
	}

	@Override
	protected void conf(Env env, Mode mode) {
		super.conf(env, mode);
		env.ensureService(HasAccountDataService.class);
	}

	/** a new homework made from the course is for the course */
	@Override
	public void doUpdateChildPage(HasAccountPage page) {
		if (page instanceof HomeworkFilterPage && page.isNewRecord()) {
			EyeRef course = new EyeRef(this);
			page.onCreate = () -> ((HomeworkFilterPage) page).course.setValue(course, false);
		}
	}

	@Override
	protected void createVodel() {
		super.createVodel();
		homework = add(new TableVodel("homework"));
		homework.saved = false;
	}

	@Override
	protected PageSummaryVodel createSummary() {
		if (header != null) {
			header.setLabel("Course");
		}
		PageSummaryVodel summary = new PageSummaryVodel("summary");
		summary.description.setValue("<HTML>Describe your course <b>here</b>: what the students will learn and how they are graded.", false);
		return summary;
	}
}
