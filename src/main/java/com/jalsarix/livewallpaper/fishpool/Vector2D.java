/*
 * Mutable two-component vector with double coordinates. Adding and subtracting return new vectors,
 * while scale and normalize change this one in place, so every holder of a shared instance sees
 * those changes. Directions come from MathUtil.quadrantDegree in whole degrees.
 */
package com.jalsarix.livewallpaper.fishpool;

/** 二维向量的类 */
public class Vector2D {

	private double vectorX;
	private double vectorY;

	/**
	 * Both components stay at 0.0.
	 */
	public Vector2D() {
	}

	public Vector2D(double x, double y) {
		setVectorX(x);
		setVectorY(y);
	}

	public Vector2D(Vector2D old) {
		// A null source also leaves the zero vector.
		if (old != null) {
			setVectorX(old.getVectorX());
			setVectorY(old.getVectorY());
		}
	}

	/** 向量相加 */
	public Vector2D addVector2D(Vector2D v) {
		// A null argument returns this same instance rather than a copy, so a later scale or
		// normalize on the result also changes this vector.
		if (null == v) {
			return this;
		}
		double vx = vectorX + v.getVectorX();
		double vy = vectorY + v.getVectorY();
		return new Vector2D(vx, vy);
	}

	/** 向量的点乘法 */
	public double dot(Vector2D v) {
		return this.vectorX * v.getVectorX() + this.vectorY * v.getVectorY();
	}

	/** 得到两个向量之间的夹角 */
	public int getAngleBetween(Vector2D v) {
		if (null == v) {
			return 0;
		}
		int thisDegree = 0;
		int otherDegree = 0;

		thisDegree = MathUtil.quadrantDegree(this.vectorX, this.vectorY);
		otherDegree = MathUtil.quadrantDegree(v.getVectorX(), v.getVectorY());
		// Each direction is in 0..359 and the difference is not wrapped, so it ranges from -359 to
		// 359: this at (0,1) against (1,0) gives 90 - 0 = 90, and the reverse gives -90.
		return thisDegree - otherDegree;
	}

	/** 向量的长度 */
	public double getVectorLength() {
		return Math.sqrt(this.vectorX * this.vectorX + this.vectorY
				* this.vectorY);
	}

	public double getVectorX() {
		return this.vectorX;
	}

	public double getVectorY() {
		return this.vectorY;
	}

	/** 向量的归一化（单位向量） */
	public void normalize() {
		double len = this.getVectorLength();
		// A zero-length vector is left unchanged instead of being divided by zero.
		if (len > 0) {
			this.vectorX /= len;
			this.vectorY /= len;
		}
	}

	/** 向量相减 */
	public Vector2D reduceVector2D(Vector2D v) {
		// Same null rule as addVector2D: this instance itself comes back.
		if (null == v) {
			return this;
		}
		double vx = vectorX - v.getVectorX();
		double vy = vectorY - v.getVectorY();
		return new Vector2D(vx, vy);
	}

	/** 标量乘 */
	public void scale(double scale) {
		this.vectorX *= scale;
		this.vectorY *= scale;
	}

	public void setVectorX(double x) {
		this.vectorX = x;
	}

	public void setVectorY(double y) {
		this.vectorY = y;
	}
}
