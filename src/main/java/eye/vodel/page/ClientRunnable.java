package eye.vodel.page;

import eye.util.ExceptionUtil;

public abstract class ClientRunnable implements Runnable {

	public abstract void execute();

	@Override
	public void run() {
		try {
			execute();
		} catch (Throwable e) {
			
			// report the error to the rendering service before rethrowing
			Env.getRenderingService().report(e);
		
			throw ExceptionUtil.wrap(e);
		}
	}

}
