package de.calvoro.kompass;

/**
 * Sine and cosine of whole degrees, scaled by 1000 (-1000..1000), for paintNeedle.
 */
class Trig {

	static int sin(int degrees) {
		// Adds 0.5 and floors to round to the nearest thousandth: sin(30) gives 500.
		return (int)Math.floor(Math.sin(Math.toRadians(degrees))*1000 + 0.5);
	}

	static int cos(int degrees) {
		return (int)Math.floor(Math.cos(Math.toRadians(degrees))*1000 + 0.5);
	}
}
