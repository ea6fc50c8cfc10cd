package com.jalsarix.livewallpaper.fishpool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AngleMathTest {
	@Test
	public void anglesCoverTheFourQuadrantsAndTheAxes() {
		assertEquals(45, AngleMath.angleOf(1, 1));
		assertEquals(135, AngleMath.angleOf(-1, 1));
		assertEquals(225, AngleMath.angleOf(-1, -1));
		assertEquals(315, AngleMath.angleOf(1, -1));
		assertEquals(90, AngleMath.angleOf(0, 1));
		assertEquals(270, AngleMath.angleOf(0, -1));
	}

	@Test
	public void tangentsBetweenTableEntriesRoundUp() {
		assertEquals(27, AngleMath.degreesFromTan(0.5));
		assertEquals(-27, AngleMath.degreesFromTan(-0.5));
		assertEquals(90, AngleMath.degreesFromTan(100));
		assertEquals(45, AngleMath.degreesFromTan(1.0));
	}
}
