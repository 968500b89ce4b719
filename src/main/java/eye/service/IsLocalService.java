package eye.service;

/**
 * Marks a service that belongs to one page rather than to the whole client.
 */
public interface IsLocalService {

	/** whether the service still belongs to the current page */
	boolean isCurrent();
}
