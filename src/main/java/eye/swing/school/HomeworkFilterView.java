package eye.swing.school;

import eye.swing.pick.PickFilterView;
import eye.vodel.school.HomeworkFilterPage;

/**
 * A homework: a screener the student works on for a course.
 */
public class HomeworkFilterView extends PickFilterView<HomeworkFilterPage> {

}
