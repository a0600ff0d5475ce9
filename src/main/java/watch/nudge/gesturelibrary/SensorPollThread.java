/*
 * Calls the service's detectGesture and then sleeps POLL_INTERVAL_MS, until destroyed is set or
 * the thread is interrupted.
 */
package watch.nudge.gesturelibrary;

/**
 * Classifies the service's sample window every POLL_INTERVAL_MS until the service is destroyed.
 */
class SensorPollThread extends Thread
{
	static final long POLL_INTERVAL_MS = 100;
	private final SensorService service;

	SensorPollThread(SensorService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		// destroyed is read once per round, so the thread can run one more detection after it is
		// set.
		while (!service.destroyed)
		{
			service.detectGesture();
			try
			{
				Thread.sleep(POLL_INTERVAL_MS);
			} catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
