/*
 * Runs the accelerometer side of gesture detection as a started service. onSensorChanged buffers
 * linear-acceleration samples into per-axis lists that hold the last three seconds. detectGesture
 * copies that window, classifies it through GestureCandidate, and broadcasts a GESTURE_DETECTED
 * local intent for a snap, a WAXON or a change from the last result. The axis lists and
 * recentEvents are guarded by the service's own monitor and logLines by sampleLock, since
 * detectGesture and the sensor callback may run on different threads.
 */
package watch.nudge.gesturelibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SensorService extends Service implements SensorEventListener
{
	private final String logTag = "SnapSnap:SensorService";
	private final boolean sensing = true;
	private SensorManager sensorManager;
	private Sensor accelerometer;
	private LinkedList pendingSamples;
	private LinkedList recentEvents;
	private LinkedList xSamples;
	private LinkedList ySamples;
	private LinkedList zSamples;
	private PowerManager.WakeLock wakeLock = null;
	private GestureType lastGesture = GestureType.UNKNOWN;
	private Thread pollThread = null;
	boolean destroyed = false;
	/**
	 * When true, onStartCommand opens three log files, the sensor callback queues one text line
	 * per sample, and detectGesture writes window timings.
	 */
	boolean logging = false;
	FileOutputStream dataStream = null;
	private FileOutputStream detectionStream = null;
	private FileOutputStream timesStream = null;
	List logLines;
	/**
	 * This lock guards only logLines; the axis buffers use the service's own monitor instead.
	 */
	Object sampleLock = new Object();
	private Thread dispatchThread = null;

	public SensorService()
	{
	}

	/*
	 *	detectGesture
	 *	----------
	 *	Classifies the current window of accelerometer samples and
	 *	broadcasts a gesture detection when the result changes.
	 */
	final void detectGesture()
	{
		// copy out a window worth of data for classification
		ArrayList xDataCopy;
		ArrayList yDataCopy;
		ArrayList zDataCopy;
		synchronized (this)
		{
			// Copying under the lock lets classification run without blocking onSensorChanged,
			// which appends to these same lists.
			xDataCopy = new ArrayList(xSamples);
			yDataCopy = new ArrayList(ySamples);
			zDataCopy = new ArrayList(zSamples);
		}
		// With fewer than 40 samples in the three-second window nothing is classified or
		// broadcast.
		if (xDataCopy.size() >= 40)
		{
			if (logging)
			{
				Pair first = (Pair) xDataCopy.get(0);
				Pair last = (Pair) xDataCopy.get(xDataCopy.size() - 1);
				// Together with what classifyWindow appends, this forms one line per window in the
				// times file, for example 12000|14980 followed by each candidate and a newline.
				String val = first.first + "|" + last.first;
				try
				{
					timesStream.write(val.getBytes());
				} catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			GestureType newGesture = classifyWindow(xDataCopy, yDataCopy, zDataCopy);
			// Snap and WAXON results skip the duplicate check, so two snaps in a row each produce
			// a broadcast; clearing the buffers means the next detection needs 40 fresh samples.
			if (newGesture == GestureType.SNAP ||
					newGesture == GestureType.WAXON)
			{
				// clear list of recent gestures
				// and buffers of accelerometer data so as to not process
				// inputs that are extra
				synchronized (this)
				{
					this.recentEvents.clear();
					this.xSamples.clear();
					this.ySamples.clear();
					this.zSamples.clear();
				}
				if (logging)
				{
					String val = System.currentTimeMillis() + "\n";
					try
					{
						this.detectionStream.write(val.getBytes());
					} catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			} else if (newGesture == lastGesture)
			{
				// not a new gesture, skip processing
				return;
			}
			if (newGesture == GestureType.WAXON)
			{
				// WAXON is both reported and remembered as UNKNOWN, so an UNKNOWN window that
				// follows it is suppressed as unchanged.
				newGesture = GestureType.UNKNOWN;
			}
			Intent intent = new Intent("watch.nudge.gesturelibrary.GESTURE_DETECTED");
			// The type extra names the gesture detected, watch.nudge.gesturelibrary.SNAP for a snap.
			intent.putExtra("watch.nudge.gesturelibrary.GESTURE_TYPE", "watch.nudge.gesturelibrary." + newGesture);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			// This is only updated after a broadcast, so it always holds the last value sent.
			lastGesture = newGesture;
		}
	}

	/*
	*	classifyWindow
	*	--------------
	*	Builds gesture candidates from the X, Y and Z window values and
	*	returns the first candidate gesture that is not unknown.
	*/
	private GestureType classifyWindow(
			ArrayList xData,
			ArrayList yData,
			ArrayList zData
	)
	{
		List candidates = GestureCandidate.buildCandidates(
				xData, yData, zData
		);
		if (logging)
		{
			Iterator iter = candidates.iterator();
			while (iter.hasNext()) {
				GestureCandidate candidate = (GestureCandidate) iter.next();
				String val = "|" + candidate.toString();
				try
				{
					timesStream.write(val.getBytes());
				} catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			try
			{
				String val = "\n";
				this.timesStream.write(val.getBytes());
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		// Candidates are checked in the order buildCandidates returned them and the first
		// non-UNKNOWN wins; an empty list yields UNKNOWN.
		Iterator iter = candidates.iterator();
		while (iter.hasNext()) {
			GestureCandidate candidate = (GestureCandidate) iter.next();
			GestureType gesture = candidate.gestureType();
			if (gesture != GestureType.UNKNOWN)
			{
				return gesture;
			}
		}
		return GestureType.UNKNOWN;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i)
	{
		Log.println(Log.DEBUG, this.logTag, "Sensor Accuracy changed to :" + i);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is unsupported, so the service can only be driven through startService.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.println(Log.DEBUG, this.logTag, "SensorService:onCreate");
		// These lists must exist before onStartCommand registers the sensor listener, which the
		// service lifecycle guarantees by calling onCreate first.
		this.pendingSamples = new LinkedList();
		this.recentEvents = new LinkedList();
		this.xSamples = new LinkedList();
		this.ySamples = new LinkedList();
		this.zSamples = new LinkedList();
	}

	@Override
	public void onDestroy()
	{
		Log.println(Log.DEBUG, this.logTag, "SensorService:onDestroy");
		// Unregistering first stops new samples from arriving while the streams below are closed.
		sensorManager.unregisterListener(this);
		this.destroyed = true;
		if (this.dataStream != null) {
			try
			{
				this.dataStream.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if (this.detectionStream != null) {
			try
			{
				this.detectionStream.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if (this.timesStream != null) {
			try
			{
				this.timesStream.close();
			} catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if (this.wakeLock != null)
		{
			// A lock whose timeout has already expired is no longer held, so it is not released
			// here and the field stays set.
			if (this.wakeLock.isHeld())
			{
				this.wakeLock.release();
				this.wakeLock = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Sensor timestamps are in nanoseconds, so dividing by 1,000,000 gives milliseconds; for
		// example, 5,250,000,000 ns becomes 5250 ms.
		long ts = event.timestamp / 1000000L;
		float xAxis = event.values[0];
		float yAxis = event.values[1];
		float zAxis = event.values[2];
		String val = ts + "|" + xAxis + "|" + yAxis + "|" + zAxis + "\n";
		if (this.logging)
		{
			synchronized (this.sampleLock)
			{
				this.logLines.add(val);
			}
		}
		synchronized (this)
		{
			Pair x = new Pair(ts, xAxis);
			Pair y = new Pair(ts, yAxis);
			Pair z = new Pair(ts, zAxis);
			this.xSamples.add(x);
			this.ySamples.add(y);
			this.zSamples.add(z);
			// get rid of old events outside of the moving window size
			while (ts - (Long) ((Pair)xSamples.getFirst()).first > 3000.0)
			{
				// The oldest samples are dropped from all three lists together so the lists stay
				// the same length. With the newest sample at 10000 ms, a sample at 6900 ms (3100
				// ms old) is removed while one at 7000 ms (exactly 3000 ms old) stays. The loop
				// always ends because the newest sample is 0 ms old.
				this.xSamples.removeFirst();
				this.ySamples.removeFirst();
				this.zSamples.removeFirst();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.println(Log.DEBUG, this.logTag, "SensorService:OnStartCommand");
		// The wake lock is created only once per service instance; its 600000 ms timeout is ten
		// minutes, after which the system releases it.
		if (this.wakeLock == null)
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.welteria.snappie.WakeLockTag");
			if (!this.wakeLock.isHeld())
			{
				this.wakeLock.acquire(600000L);
			}
		}
		// logLines doubles as the marker that the log files were already set up, so this block
		// runs once per service instance.
		if (this.logging && this.logLines == null)
		{
			long now = System.currentTimeMillis();
			if (this.dataStream == null)
			{
				// All three file names share the same millisecond stamp, so one session's data,
				// detection and times files can be matched.
				String fileName = "data." + now + ".txt";
				File dataFile = new File(getExternalFilesDir(null), fileName);
				try
				{
					this.dataStream = new FileOutputStream(dataFile);
					String txt = "Snap" + "\n";
					// write out header
					txt += "ts|accX|accY|accZ" + "\n";
					this.dataStream.write(txt.getBytes());
				} catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			if (this.detectionStream == null)
			{
				String fileName = "detection." + now + ".txt";
				File dataFile = new File(getExternalFilesDir(null), fileName);
				try
				{
					this.detectionStream = new FileOutputStream(dataFile);
				} catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			if (this.timesStream == null)
			{
				String fileName = "times." + now + ".txt";
				File dataFile = new File(getExternalFilesDir(null), fileName);
				try
				{
					this.timesStream = new FileOutputStream(dataFile);
				} catch(FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
			synchronized(this.sampleLock)
			{
				// The list is created under sampleLock because onSensorChanged adds to it under
				// that same lock.
				this.logLines = new ArrayList();
			}
			if (this.dispatchThread == null || this.dispatchThread.getState() == Thread.State.TERMINATED)
			{
				this.dispatchThread = new SensorDispatchThread(this);
				this.dispatchThread.setDaemon(true);
				this.dispatchThread.start();
			}
		}
		this.destroyed = false;
		// A thread is only replaced once it has terminated, so repeated start commands do not
		// start duplicates; daemon threads do not keep the process alive on their own.
		if (this.pollThread == null || this.pollThread.getState() == Thread.State.TERMINATED)
		{
			this.pollThread = new SensorPollThread(this);
			this.pollThread.setDaemon(true);
			this.pollThread.start();
		}
		// The listener is registered only on the first start command; linear acceleration excludes
		// gravity, and SENSOR_DELAY_GAME asks for a fast sampling rate.
		if (this.sensorManager == null && this.accelerometer == null)
		{
			this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}

		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// argument is not read here, so a null intent on recreation changes nothing.
		return START_STICKY;
	}
}
