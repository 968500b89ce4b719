package eye.vodel.page;

/**
 * The application a page runs in (see PageVodel.getApp()).
 */
public abstract class AbstractApp {
}
