package eye.util.charactoristic;

import java.lang.annotation.Documented;

/** Marks a value (or returned value) that is a geometric return: 1.0 means flat, 1.1 means up 10%. */
@Documented
public @interface GeoRange {
}
