/*
 * The account page: a File menu without Delete and the account's fields in the overview dock. For
 * a student, doRenderWithData also adds a Join a Course button. The button loads the course table
 * in a PageWorker and asks the user to pick a course by label. A second worker then joins the
 * chosen course by its id, updates navigation and reports the join.
 */
package eye.swing.stock;

import eye.client.service.stock.EqClientAuthService;
import eye.client.yaml.HasAccountDataService;
import eye.page.stock.AccountPage;
import eye.page.stock.NavService;
import eye.service.ServiceEnv;
import eye.swing.EyeButton;
import eye.swing.PageWorker;
import eye.swing.S;
import eye.swing.menu.EqMenuBar;
import eye.swing.menu.EyeMenu;
import eye.swing.widget.EyePanel;
import eye.transfer.EyeTable;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * The account settings: the fields of the user's account in the overview dock.
 */
public class AccountView extends HasAccountView<AccountPage> {

	/** File: save the account's settings */
	@Override
	protected void addMenuBarItems(EqMenuBar menuBar) {
		menuBar.add(new EyeFileMenu(this, vodel.getRecordType()));
	}

	/** no Delete: an account is deleted by support (as HoldingDataService says) */
	@Override
	public void createDeleteMenuItem(EyeMenu menu) {
	}

	@Override
	protected void doRenderBeforeData() {
		overviewDock = S.docker.north("Overview", "lib/images/account.png");
	}

	@Override
	protected void doRenderWithData() {
		EyePanel overview = createOverview();
		if (EqClientAuthService.get().isStudent()) {
			overview.add(createJoinCourseButton());
		}
		overviewDock.setContentPane(overview);
	}

	/** a student joins a course (HasAccountDataService.getCourses, joinCourse) */
	private EyeButton createJoinCourseButton() {
		return new EyeButton("Join a Course") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new PageWorker() {
					EyeTable courses;

					@Override
					protected void doInBackground() {
						courses = HasAccountDataService.get().getCourses();
						// init runs in the background, before done reads any rows.
						courses.init();
					}

					@Override
					protected void done() {
						String[] labels = new String[courses.getRowCount()];
						for (int row = 0; row < labels.length; row++) {
							// Labels follow the row order, so a label's index in labels is its
							// row: picking the second label reads the id of row 1. The cast makes
							// String.valueOf take its Object overload.
							labels[row] = String.valueOf((Object) courses.getValueAt(row, "label"));
						}
						// With no rows there is no first label to preselect, so the choice dialog
						// is not shown.
						if (labels.length == 0) {
							ServiceEnv.report("There is no course to join yet");
							return;
						}
						Object course = JOptionPane.showInputDialog(S.frame, "Which course do you join?", "Join a Course",
								JOptionPane.QUESTION_MESSAGE, null, labels, labels[0]);
						// The dialog gives null when the user cancels, and then nothing is joined.
						if (course != null) {
							join(String.valueOf((Object) courses.getValueAt(java.util.Arrays.asList(labels).indexOf(course), "id")));
						}
					}
				};
			}
		};
	}

	private void join(String courseId) {
		new PageWorker() {
			@Override
			protected void doInBackground() {
				HasAccountDataService.get().joinCourse(courseId, null);
				// Navigation is updated in the background too, after the join.
				NavService.get().update();
			}

			@Override
			protected void done() {
				ServiceEnv.report("You joined the course; Work On Homework takes you to it.");
			}
		};
	}

}
