package eye.util.charactoristic;

import java.lang.annotation.Documented;

/** Marks values that are percentages: 10 means 10%. */
@Documented
public @interface PercentRange {
}
