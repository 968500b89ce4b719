package eye.swing.school;

import eye.swing.S;
import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.HasAccountView;
import eye.vodel.school.CoursePage;

/**
 * A course: its name and description in the overview dock.
 */
public class CourseView extends HasAccountView<CoursePage> {

	/** File: save, open, new and reload the course */
	@Override
	protected void addMenuBarItems(EqMenuBar menuBar) {
		menuBar.add(new EyeFileMenu(this, vodel.getRecordType()));
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "lib/images/course.png");
	}

}
