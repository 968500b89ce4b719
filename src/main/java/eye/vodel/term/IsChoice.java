package eye.vodel.term;

/**
 * Marks operators that let a trading model try several values and keep the best one.
 */
public interface IsChoice {
}
