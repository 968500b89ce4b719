package eye.client.connection;

import eye.transfer.EyeRecord;

/**
 * Receives a server reply, by default on the rendering thread.
 */
public abstract class ClientResponse implements Runnable {
	public EyeRecord response;

	public abstract void onComplete(EyeRecord response);

	@Override
	public void run() {
		onComplete(response);
	}

	public boolean useDispatchThread() {
		return true;
	}
}
