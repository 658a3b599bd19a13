package com.obrilio.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstFrameClearsLoadingAndShowsLevelSelect() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("Loading...", ((TextView) activity.layout.getChildAt(1)).getText().toString());

		GameDriver driver = new GameDriver();
		assertEquals("", driver.activity.tv.getText().toString());
		assertTrue(driver.game().inMenu);
		assertEquals(1, driver.level().levelWereOn);
	}
}
