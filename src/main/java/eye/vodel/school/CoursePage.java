package eye.vodel.school;

import eye.client.yaml.HasAccountDataService;
import eye.page.stock.HasAccountPage;
import eye.transfer.EyeType;
import eye.vodel.page.Env;
import eye.vodel.term.PageSummaryVodel;

/**
 * A course a professor runs: its title and description, which the students joining it see.
 */
public class CoursePage extends HasAccountPage<PageSummaryVodel> {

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
