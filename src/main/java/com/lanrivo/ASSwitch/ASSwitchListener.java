/*
 * Callback carrying the changed switch, so one listener can serve several switches.
 */
package com.lanrivo.ASSwitch;

public interface ASSwitchListener {

	public void switchChangedValue ( ASSwitch theSwitch );

}
