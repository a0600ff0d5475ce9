/*
 * Runs while the service both logs and lives. Each round takes every buffered line under
 * sampleLock, writes the lines to the data stream and then sleeps DISPATCH_INTERVAL_MS.
 */
package watch.nudge.gesturelibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * While the service logs, moves its buffered sample lines into its data file every
 * DISPATCH_INTERVAL_MS, so that file writes stay off the sensor callbacks.
 */
class SensorDispatchThread extends Thread
{
	static final long DISPATCH_INTERVAL_MS = 500;
	private final SensorService service;

	SensorDispatchThread(SensorService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		while (service.logging && !service.destroyed)
		{
			List lines;
			synchronized (service.sampleLock)
			{
				// The lock is held only for the copy and clear; the file writes happen outside it.
				lines = new ArrayList(service.logLines);
				service.logLines.clear();
			}
			for (Object line : lines)
			{
				try
				{
					service.dataStream.write(((String) line).getBytes());
				} catch(IOException e)
				{
					// A failed write is printed and the next line still goes; the failed line is
					// not retried.
					e.printStackTrace();
				}
			}
			try
			{
				Thread.sleep(DISPATCH_INTERVAL_MS);
			} catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
