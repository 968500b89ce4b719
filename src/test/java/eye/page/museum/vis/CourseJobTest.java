package eye.page.museum.vis;

import static eye.page.museum.vis.Ui.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.client.service.stock.EqClientAuthService;
import eye.page.stock.HoldingPage;
import eye.swing.S;
import eye.vodel.page.Env;
import eye.vodel.school.CoursePage;

import java.io.File;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A professor creates a course, and a student joins it and works on it. */
class CourseJobTest extends StandInJobs {
	@BeforeAll
	static void start() throws Exception {
		server = Ui.start(dir, "professor", "student");
		logInToHome("professor", "professor");
	}

	@Test
	void aProfessorCreatesACourseThatAStudentJoins() throws Exception {
		CoursePage course = goTo(CoursePage.class, () -> button(S.frame, "Create Course").doClick());
		edt(() -> course.summary.labelBox.setValue("Investing 101", true)); // its title, typed in the Overview
		clickMenu("File", "Save");
		await("the saved course", () -> !course.isNewRecord() && explorerLists("Investing 101") && settled());
		File record = data(dir, "records/" + course.getRecordId() + ".yaml");

		// the student logs in (as the login screen does) and joins from Account Settings
		new Thread(() -> HoldingPage.configureAccount("student", "student"), "login").start();
		await("the student's home page", () -> {
			JDialog terms = dialog("Accept Terms and Conditions?");
			if (terms != null)
				button(terms, "Yes").doClick();
			return EqClientAuthService.get() != null && EqClientAuthService.get().isStudent()
					&& Env.getPage() instanceof HoldingPage && settled();
		});
		edt(() -> button(S.frame, "Account Settings").doClick());
		await("the Join a Course button", () -> button(S.frame, "Join a Course") != null);
		later(() -> button(S.frame, "Join a Course").doClick());
		answerDialog("Join a Course", null, "OK");
		await("the student in the course", () -> read(record).contains("- student"));

		await("the course in the student's Explorer", () -> explorerLists("Investing 101"));
		goTo(HoldingPage.class, () -> eye.page.stock.NavService.get().goHome());
		edt(() -> button(S.frame, "Work On Homework").doClick());
		await("the course opened for the student", () -> Env.getPage() instanceof CoursePage
				&& course.getRecordId().equals(Env.getPage().getRecordId()));
		assertTrue(read(record).contains("recordAccount: professor"));
	}
}
