package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.EyeRef;
import eye.page.stock.HoldingPage;
import eye.page.stock.NavService;
import eye.page.stock.PickFilterPage;
import eye.service.ServiceUtil;
import eye.swing.S;
import eye.swing.common.table.TableView;
import eye.swing.school.CourseView;
import eye.swing.stock.DataEditorView;
import eye.vodel.page.Env;
import eye.vodel.page.PageVodel;
import eye.vodel.school.CoursePage;
import eye.vodel.school.HomeworkFilterPage;
import eye.vodel.term.Ops;
import eye.vodel.term.TermVodel;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A professor creates a course, and a student joins it and works on it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CourseJobTest extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		// Creates the two accounts this class logs in as.
		server = Ui.start(dir, "professor", "student");
		logInToHome("professor", "professor");
	}

	@Test
	@Order(1)
	void aProfessorCreatesACourseThatAStudentJoins() throws Exception {
		CoursePage course = goTo(CoursePage.class, () -> button(S.frame, "Create Course").doClick());
		// The title is set before the save, so the Explorer can be searched by it.
		edt(() -> course.summary.labelBox.setValue("Investing 101", true)); // its title, typed in the Overview
		clickMenu("File", "Save");
		// The record id is read only after this, once the course is no longer a new record.
		await("the saved course", () -> !course.isNewRecord() && explorerLists("Investing 101") && settled());
		File record = record(course);

		// the student logs in and joins from Account Settings
		logInAs("student");
		edt(() -> button(S.frame, "Account Settings").doClick());
		await("the Join a Course button", () -> button(S.frame, "Join a Course") != null);
		// Queued with later rather than run with edt, so this thread is free to answer the dialog
		// the click opens.
		later(() -> button(S.frame, "Join a Course").doClick());
		// A null answer confirms the dialog as shown.
		answerDialog("Join a Course", null, "OK");
		// The student shows up as a list entry in the course's own record.
		await("the student in the course", () -> read(record).contains("- student"));

		await("the course in the student's Explorer", () -> explorerLists("Investing 101"));
		// Both accounts open the same course record.
		assertTrue(course.getRecordId().equals(openCourse("Work On Homework").getRecordId()));
		// Joining leaves the professor as the record's owner.
		assertTrue(read(record).contains("recordAccount: professor"));
	}

	@Test
	@Order(2)
	void aStudentDoesTheHomeworkThatTheProfessorMadeForTheCourse() {
		// the professor makes a homework on the course page and saves it: a screen for the course
		logInAs("professor");
		openCourse("Work on Course");
		HomeworkFilterPage homework = goTo(HomeworkFilterPage.class, () -> button(S.frame, "Create Homework").doClick());
		// The bound here differs from the student's 99_999, so the student's save can be told
		// apart by "99999".
		run(homework, 100_000);
		clickMenu("File", "Save");
		answerDialog("Name your", "Cheap stocks", "OK");
		// The homework's record carries the course's title as its label.
		await("the saved homework", () -> read(record(homework)).contains("label: Investing 101"));
		// back on the course by its bread crumb, the course lists it without a reload
		homeworkTable(goTo(CoursePage.class, () -> button(S.frame, "Investing 101").doClick()), 0);

		// the student finds it on the course, changes its formula, runs it and saves it
		logInAs("student");
		HomeworkFilterPage work = openHomework(openCourse("Work On Homework"), 0);
		// Must stay different from the professor's 100_000; the wait below looks for it.
		run(work, 99_999);
		clickMenu("File", "Save");
		await("the student's work saved", () -> read(record(work)).contains("99999")
				&& read(record(work)).contains("recordAccount: student"));

		// the professor sees the student's work, browsing it: a save leaves it as the student saved it
		logInAs("professor");
		// Row 1 is the student's work; row 0 is the professor's homework.
		HomeworkFilterPage seen = openHomework(openCourse("Work on Course"), 1);
		assertTrue(seen.browsing && seen.getRecordId().equals(work.getRecordId()));
		clickMenu("File", "Save");
		// The save is answered with a message rather than a write.
		await("the save rule's answer among the messages", () -> find(S.docker.alertPanel, JTextComponent.class,
				c -> c.getText().contains("If you were really a student")) != null);
	}

	static File record(PageVodel page) {
		return data(dir, "records/" + page.getRecordId() + ".yaml");
	}

	/** logs in as the user (as the login screen does) and waits for the home page */
	static void logInAs(String user) {
		// Runs on its own thread so this one can keep polling and click the terms dialog
		// meanwhile.
		new Thread(() -> HoldingPage.configureAccount(user, user), "login").start();
		await(user + "'s home page", () -> {
			// The dialog may or may not appear for an account, so it is clicked only when present.
			JDialog terms = dialog("Accept Terms and Conditions?");
			if (terms != null)
				button(terms, "Yes").doClick();
			EqClientAuthService auth = ServiceUtil.getServiceIfStarted(EqClientAuthService.class);
			// The name check makes sure the session is this user's, not a home page left over from
			// the previous user.
			return Env.getPage() instanceof HoldingPage && settled() && auth != null && auth.myAccount != null
					&& user.equals(auth.myAccount.recordName);
		});
	}

	/** the course from the home page's button (Work On Homework, Work on Course) */
	static CoursePage openCourse(String button) {
		// Going home first puts the course buttons on the page.
		goTo(HoldingPage.class, () -> NavService.get().goHome());
		return goTo(CoursePage.class, () -> button(S.frame, button).doClick());
	}

	/** the table of the course's Homework dock, shown, once it lists the row */
	static JTable homeworkTable(CoursePage course, int row) {
		edt(() -> S.docker.showFrame(((CourseView) S.root).homeworkDock));
		return await("the homework listed", () -> {
			TableView<?> view = course.homework.getWidget();
			// The row must exist and the table must be showing before it is returned.
			return view != null && view.tableWidget != null && view.tableWidget.getBodyTable().isShowing()
					&& view.tableWidget.getBodyTable().getRowCount() > row ? view.tableWidget.getBodyTable() : null;
		});
	}

	/** clicks the homework link in the row of the course's Homework dock */
	static HomeworkFilterPage openHomework(CoursePage course, int row) {
		JTable table = homeworkTable(course, row);
		return goTo(HomeworkFilterPage.class, () -> {
			// Paints first, so the cells read below are the ones drawn.
			table.paintImmediately(table.getVisibleRect()); // as the window draws it
			for (int col = 0; col < table.getColumnCount(); col++)
				if (table.getValueAt(row, col) instanceof EyeRef) {
					Rectangle cell = table.getCellRect(row, col, true);
					table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
							cell.x + 2, cell.y + 2, 1, false));
				}
		});
	}

	/** the filter "Close < below", run, with its matching tickers shown */
	static void run(PickFilterPage page, int below) {
		edt(() -> {
			// Replaces the screen's first term with LESS_THAN and fills in its two sides.
			TermVodel lessThan = ((TermVodel) page.screenRoot.getChild(0)).callSetValue(Ops.LESS_THAN);
			lessThan.getChild(0).callSetValue("Close");
			lessThan.getChild(1).callSetValue(below);
			((DataEditorView<?>) S.root).updatePage(true);
		});
		// At least one match is needed; the bounds used are far above the closes.
		await("the matching tickers", () -> page.tickers.getRowCount() > 0);
	}
}
