package eye.page.stock;

/**
 * A step by step guide that runs over several pages; the page hands it on
 * when it reloads.
 */
public class EqWizard {
}
