package de.calvoro.kompass;

public class SunTable {

	// Zeitgleichung in 7 Tage-Schritten
	int[] eqTime = {
		-4, -7, -9, -11, -13, -13, -14, -13, -12, -11,
		 -9, -7, -5, -3, -1,  0,   2,   3,   3,   3,
          3, 2,  1,  0,  -1, -2,  -3,  -5,  -5,  -6,
         -6, -5, -4, -3,  -1,  0,   3,   5,   8,  10,
         13, 14, 15, 16,  16, 15,  14,  12,   9,   6,
          3,  0, -3,
	};
	int[] daysInMonth = {
		31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31,
	};

	// sun azimuth in degrees; rows: solar time 6h..21h, columns: months
	int[][] sunTimes = {
		{105, 101,  95,  87,  80,  75,  75,  78,  85,  92,  99, 104},
		{116, 112, 107,  99,  92,  86,  86,  89,  96, 104, 111, 115},
		{127, 124, 119, 111, 104,  98,  97, 101, 108, 116, 122, 127},
		{139, 136, 132, 125, 118, 112, 111, 115, 122, 129, 135, 139},
		{152, 150, 146, 141, 134, 129, 128, 132, 139, 144, 149, 152},
		{166, 165, 163, 159, 155, 152, 151, 154, 158, 162, 164, 166},
		{180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180, 180},
		{194, 195, 197, 201, 205, 208, 209, 206, 202, 198, 196, 195},
		{208, 210, 214, 219, 226, 231, 232, 228, 221, 216, 211, 209},
		{221, 224, 228, 235, 242, 248, 249, 245, 238, 231, 225, 222},
		{233, 236, 242, 249, 256, 262, 263, 259, 252, 244, 238, 234},
		{244, 248, 254, 261, 269, 274, 275, 271, 264, 256, 249, 245},
		{255, 259, 265, 273, 280, 285, 285, 282, 275, 268, 261, 256},
		{266, 270, 277, 285, 291, 295, 296, 293, 287, 280, 272, 267},
		{277, 282, 289, 297, 303, 307, 307, 304, 299, 292, 284, 278},
		{291, 296, 303, 310, 315, 319, 319, 317, 312, 306, 298, 292},
	};

	int equationOfTime(int month, int day) {
		int doy = 0;
		for (int i=0; i<month-1; i++)
			doy += daysInMonth[i];
		doy += day;
		// Index of the 7-day step; the last step (days 364 and 365) has no following entry
		// and uses the wrap below.
		int i = doy/7;
		int days = doy%7;
		// the last step of the year wraps around to the first one
		int next = i+1 < eqTime.length ? eqTime[i+1] : eqTime[0];
		// Example: day 10 gives step 1 with 3 days in, so -7 + (-9 - -7)*3/7 = -7 (integer
		// division truncates toward zero).
		return interpolate(eqTime[i], next, 7, days);
	}

	// sun azimuth in degrees, 0 outside the hours covered by the table
	public int sunAngle(int month, int day, int time) {
		// Adds the equation of time in minutes to the mean solar time, giving the apparent solar
		// time.
		int solarTime = time + equationOfTime(month, day);
		int hours = solarTime/60;
		int nextMonth = month;
		// December interpolates toward January, column 0.
		if (nextMonth == 12) nextMonth = 0;
		hours -= 6;
		// Row hours+1 is read below, so only table rows 0..14 (06:00..20:59 solar time) may start
		// an interpolation; anything else returns 0.
		if (hours < 0 || hours > 14)
			return 0;

		// First interpolates across the month (30 steps per month, day 1 gives the column value
		// exactly), then across the hour by minutes.
		return interpolate(
				interpolate(sunTimes[hours][month-1], sunTimes[hours][nextMonth], 30, day-1),
				interpolate(sunTimes[hours + 1][month-1], sunTimes[hours + 1][nextMonth], 30, day-1),
				60, 				// minutes
				solarTime % 60); //minutes
	}

	public int interpolate(int from, int to, int steps, int whichStep) {
		// Integer arithmetic: the product is taken before the division, so the result truncates
		// toward zero.
		return from + (to-from)*whichStep/steps;
	}

}
