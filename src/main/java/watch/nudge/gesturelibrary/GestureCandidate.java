/*
 * Turns three axis sample lists into peaks and classifies each one. buildCandidates walks the
 * samples, opening a candidate when the magnitude reaches PEAK_MIN and extending it while it stays
 * there. It then fills in each candidate's gaps to its neighbours and the window's peak count.
 * gestureType checks the snap rule before the wax-on rule and uses only those fields.
 */
package watch.nudge.gesturelibrary;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * A peak of the linear acceleration's magnitude in one window: a run of samples at or above
 * PEAK_MIN m/s². A snap is a sharp, short spike with quiet around it; a wax-on motion is peaks that
 * keep coming across the window.
 */
public class GestureCandidate
{
	static final float PEAK_MIN = 3.0f;
	static final float SNAP_MIN_PEAK = 12.0f;
	static final long SNAP_MAX_WIDTH_MS = 100;
	static final long SNAP_QUIET_MS = 500;
	static final int WAXON_MIN_PEAKS = 6;
	static final long WAXON_MAX_GAP_MS = 500;

	long startTs;
	long endTs;
	long peakTs;
	float peak;
	/**
	 * Stays Long.MAX_VALUE when there is no neighbour on that side, so the first and last peak
	 * count as quiet there.
	 */
	long gapBefore = Long.MAX_VALUE;
	long gapAfter = Long.MAX_VALUE;
	int peaksInWindow;

	private GestureCandidate(long ts, float magnitude)
	{
		startTs = endTs = peakTs = ts;
		peak = magnitude;
	}

	/*
	 *	buildCandidates
	 *	---------------
	 *	Each list holds Pair(timestamp in ms, m/s²) samples of one axis, all of one length.
	 *	Returns the peaks of the magnitude in time order.
	 */
	public static List buildCandidates(ArrayList xData, ArrayList yData, ArrayList zData)
	{
		List candidates = new ArrayList();
		GestureCandidate current = null;
		// y and z are read at x's index, so all three lists need at least x's length; timestamps
		// come from x only.
		for (int i = 0; i < xData.size(); i++)
		{
			Pair x = (Pair) xData.get(i);
			float ax = (Float) x.second;
			float ay = (Float) ((Pair) yData.get(i)).second;
			float az = (Float) ((Pair) zData.get(i)).second;
			// For example, (3, 4, 0) gives 5, which is at least PEAK_MIN and opens or extends a
			// peak. (1, 2, 2) gives exactly 3, which also counts, since the test below is strict
			// less-than.
			float magnitude = (float) Math.sqrt(ax * ax + ay * ay + az * az);
			long ts = (Long) x.first;
			if (magnitude < PEAK_MIN)
			{
				// One sample below PEAK_MIN closes the run, so two bursts split by a single quiet
				// sample become two candidates.
				current = null;
			} else if (current == null)
			{
				current = new GestureCandidate(ts, magnitude);
				candidates.add(current);
			} else
			{
				// endTs is the last sample at or above PEAK_MIN, so a one-sample peak has width 0.
				current.endTs = ts;
				if (magnitude > current.peak)
				{
					current.peak = magnitude;
					current.peakTs = ts;
				}
			}
		}
		for (int i = 0; i < candidates.size(); i++)
		{
			GestureCandidate candidate = (GestureCandidate) candidates.get(i);
			// Every candidate gets the same count, the total number of peaks in this window.
			candidate.peaksInWindow = candidates.size();
			if (i > 0)
			{
				// For example, a previous peak ending at 1000 and this one starting at 1700 give a
				// gap of 700, above SNAP_QUIET_MS.
				candidate.gapBefore = candidate.startTs - ((GestureCandidate) candidates.get(i - 1)).endTs;
			}
			if (i < candidates.size() - 1)
			{
				candidate.gapAfter = ((GestureCandidate) candidates.get(i + 1)).startTs - candidate.endTs;
			}
		}
		return candidates;
	}

	public GestureType gestureType()
	{
		// For example, a peak of 15 over 60 ms with gaps of 700 and MAX_VALUE is a SNAP. A gap of
		// exactly 500 is not quiet, since the test is strict.
		if (peak >= SNAP_MIN_PEAK && endTs - startTs <= SNAP_MAX_WIDTH_MS
				&& gapBefore > SNAP_QUIET_MS && gapAfter > SNAP_QUIET_MS)
		{
			return GestureType.SNAP;
		}
		// Checked after the snap rule, so a peak meeting both rules is a SNAP. Six peaks, where
		// this one's nearest neighbour is 400 ms away, make WAXON. A lone peak has both gaps at
		// MAX_VALUE, so it never is WAXON.
		if (peaksInWindow >= WAXON_MIN_PEAKS && Math.min(gapBefore, gapAfter) <= WAXON_MAX_GAP_MS)
		{
			return GestureType.WAXON;
		}
		return GestureType.UNKNOWN;
	}

	@Override
	public String toString()
	{
		return peakTs + ":" + peak + ":" + (endTs - startTs) + ":" + gestureType();
	}
}
