package eye.vodel.term;

/**
 * Marks operators only valid as an item inside a boss operator (a grid, switch or if-else).
 */
public interface MinionOp {
}
