/*
 * Checks that AngleMath.angleOf gives whole degrees counter-clockwise from the positive x axis, 0
 * to 359, and that degreesFromTan rounds a tangent up to the next table degree. Each test also
 * checks that the matching MathUtil call gives the same answer.
 */
package com.jalsarix.livewallpaper.fishpool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AngleMathTest {
	@Test
	public void anglesCoverTheFourQuadrantsAndTheAxes() {
		// Each quadrant's diagonal lands on its midpoint: (1, 1) gives 45 and (-1, -1) gives 225.
		assertEquals(45, AngleMath.angleOf(1, 1));
		assertEquals(135, AngleMath.angleOf(-1, 1));
		assertEquals(225, AngleMath.angleOf(-1, -1));
		assertEquals(315, AngleMath.angleOf(1, -1));
		assertEquals(90, AngleMath.angleOf(0, 1));
		assertEquals(270, AngleMath.angleOf(0, -1));
		assertEquals(180, AngleMath.angleOf(-1, 0));
		assertEquals(180, MathUtil.quadrantDegree(-1, 0));
	}

	@Test
	public void tangentsBetweenTableEntriesRoundUp() {
		assertEquals(27, AngleMath.degreesFromTan(0.5));
		// Negative tangents mirror positive ones.
		assertEquals(-27, AngleMath.degreesFromTan(-0.5));
		// A tangent past every table entry is capped at 90.
		assertEquals(90, AngleMath.degreesFromTan(100));
		assertEquals(45, AngleMath.degreesFromTan(1.0));
		// 0.04 lies between tan(2) and tan(3).
		assertEquals(3, AngleMath.degreesFromTan(0.04));
		assertEquals(3, MathUtil.atan(0.04));
	}
}
