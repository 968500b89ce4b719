package eye.util.charactoristic;

/** Marks a vodel whose data comes from a data source of its own rather than from the page record. */
public interface HasDataSource {
}
