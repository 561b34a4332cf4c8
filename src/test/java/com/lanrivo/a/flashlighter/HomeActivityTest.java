package com.lanrivo.a.flashlighter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lanrivo.ASSwitch.ASSwitch;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void launchShowsTheThreeSwitches ( ) {
		HomeActivity activity = Robolectric.buildActivity ( HomeActivity.class ).create().start().resume().visible().get();
		assertTrue ( activity.findViewById ( R.id.startSwitch ) instanceof ASSwitch );
		assertTrue ( activity.findViewById ( R.id.closeSwitch ) instanceof ASSwitch );
		assertTrue ( activity.findViewById ( R.id.notificationSwitch ) instanceof ASSwitch );
	}

}
