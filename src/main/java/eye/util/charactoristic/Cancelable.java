package eye.util.charactoristic;

/** Work that can be canceled. */
public interface Cancelable {
	void cancel();
}
