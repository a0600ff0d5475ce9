/*
 * Names the three outcomes that GestureCandidate.gestureType chooses among, with UNKNOWN when
 * neither rule holds.
 */
package watch.nudge.gesturelibrary;

/**
 * What a window of accelerometer samples shows: a snap of the fingers, a wiping "wax on" motion,
 * or neither.
 */
public enum GestureType
{
	UNKNOWN,
	SNAP,
	WAXON
}
