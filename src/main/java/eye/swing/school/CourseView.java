package eye.swing.school;

import eye.page.stock.NavService;
import eye.swing.EyeButton;
import eye.swing.EyeDock;
import eye.swing.S;
import eye.swing.menu.EqMenuBar;
import eye.swing.stock.EyeFileMenu;
import eye.swing.stock.HasAccountView;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeType;
import eye.util.UserException;
import eye.vodel.school.CoursePage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

/**
 * A course: its name and description in the overview dock, its homework in the homework dock.
 */
public class CourseView extends HasAccountView<CoursePage> {

	public EyeDock homeworkDock;

	/** File: save, open, new and reload the course */
	@Override
	protected void addMenuBarItems(EqMenuBar menuBar) {
		menuBar.add(new EyeFileMenu(this, vodel.getRecordType()));
	}

	/** asks the server for the course again: its homework list (a homework saved from the course marks it for it) */
	@Override
	public void updatePage(boolean force) {
		updateFromServer(force);
	}

	@Override
	protected void doNullifyFields() {
		super.doNullifyFields();
		homeworkDock = null;
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "lib/images/course.png");
		homeworkDock = S.docker.north("Homework", "lib/images/homework.png");
	}

	/** the homework as links; the course's professor makes new homework for it */
	@Override
	protected void doRenderWithData() {
		super.doRenderWithData();
		EyePanel homework = new EyePanel(new BorderLayout());
		homework.add(renderChild(vodel.homework), BorderLayout.CENTER);
		if (!vodel.browsing) {
			homework.add(new EyeButton("Create Homework") {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (vodel.isNewRecord())
						throw new UserException("Save the course first: its homework is made for the saved course", false);
					NavService.get().goForward(EyeType.homework, null);
				}
			}, BorderLayout.NORTH);
		}
		homeworkDock.setContentPane(homework);
	}

}
