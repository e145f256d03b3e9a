package com.zenbevan.app.grinis;

/**
 * Recta de mínimos cuadrados de y sobre x con los n primeros puntos de los dos arrays.
 */
public class LinearRegression {

	private final double pendiente;

	public LinearRegression(double[] x, double[] y, int n) {
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (int i = 0; i < n; i++) {
			sx += x[i];
			sy += y[i];
			sxx += x[i] * x[i];
			sxy += x[i] * y[i];
		}
		pendiente = (n * sxy - sx * sy) / (n * sxx - sx * sx);
	}

	public double slope() {
		return pendiente;
	}
}
