package eye.vodel.validation;

/**
 * A check a page keeps in its list of validators (see PageVodel.addValidator).
 */
public interface VodelValidator {
}
