package eye.transfer;

/**
 * A table built once from server data and then only read (and sorted).
 */
public class ReadOnlyEyeTable extends EyeTable {
}
