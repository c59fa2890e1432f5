package de.calvoro.kompass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SunTableTest {
	SunTable table = new SunTable();

	@Test
	public void interpolatesAcrossTheMonthAndTheMinutesWithTheEquationOfTime() {
		// 15 April: equation of time 0; 09:30 is halfway from 122 (9h) to 138 (10h), both 14/30 of
		// the way from April to May.
		assertEquals(130, table.sunAngle(4, 15, 9 * 60 + 30));
		// 11 February: equation of time -14, so 12:14 mean time is solar noon.
		assertEquals(180, table.sunAngle(2, 11, 12 * 60 + 14));
	}

	@Test
	public void isZeroOutsideSixToTwentyOneSolarTime() {
		assertEquals(0, table.sunAngle(4, 15, 6 * 60 - 1));
		// The window is half open: 6:00 counts and 21:00 does not.
		assertEquals(84, table.sunAngle(4, 15, 6 * 60));
		assertEquals(311, table.sunAngle(4, 15, 20 * 60 + 59));
		assertEquals(0, table.sunAngle(4, 15, 21 * 60));
	}

	@Test
	public void decemberRunsIntoJanuaryAndTheLastWeekWrapsToTheFirst() {
		// 31 December: the January column, and the equation of time -3 from the wrap.
		assertEquals(208, table.sunAngle(12, 31, 14 * 60 + 3));
		// With -3, 14:03 is solar 14:00 and 14:02 is 13:59, one degree less.
		assertEquals(207, table.sunAngle(12, 31, 14 * 60 + 2));
	}
}
