/*
 * A mutable 2D vector: add and subtract return new vectors, while scale and normalize change this
 * one in place.
 */
package com.jalsarix.livewallpaper.fishpool;

public class Vec2 {

    private double x;
    private double y;

    public Vec2() {

    }

    public Vec2(double x, double y) {
	setX(x);
	setY(y);
    }

    /**
     * A null source leaves the copy at (0, 0).
     */
    public Vec2(Vec2 other) {
	if (other != null) {
	    setX(other.getX());
	    setY(other.getY());
	}
    }

    public Vec2 add(Vec2 other) {
	Vec2 result;
	if (other != null) {
	    double x = getX() + other.getX();
	    double y = getY() + other.getY();

	    result = new Vec2(x, y);
	} else {
	    // A null operand returns this same object, not a copy.
	    result = this;
	}
	return result;
    }

    public Vec2 subtract(Vec2 other) {
	Vec2 result;
	if (other != null) {
	    double x = getX() - other.getX();
	    double y = getY() - other.getY();

	    result = new Vec2(x, y);
	} else {
	    result = this;
	}
	return result;
    }

    public int angleTo(Vec2 other) {
	int result = 0;
	if (other != null) {
	    // The difference in whole degrees; for example, (0,1) against (1,0) gives 90 - 0 = 90, and
	    // the result may be negative.
	    result = AngleMath.angleOf(getX(), getY())
		    - AngleMath.angleOf(other.getX(), other.getY());
	}
	return result;
    }

    public double length() {
	double result = Math.sqrt(getX() * getX() + getY() * getY());
	return result;
    }

    public void scale(double scale) {
	setX(getX() * scale);
	setY(getY() * scale);
    }

    public void normalize() {
	double length = length();
	// A zero vector stays unchanged instead of being divided by zero.
	if (length > 0) {
	    setX(getX() / length);
	    setY(getY() / length);
	}
    }
 
    public double getX() {
	return x;
    }

    public void setX(double x) {
	this.x = x;
    }

    public double getY() {
	return y;
    }

    public void setY(double y) {
	this.y = y;
    }
}
