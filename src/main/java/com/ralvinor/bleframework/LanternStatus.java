/*
 * Serializable snapshot of lantern state: key authentication, light state and brightness, auto-off
 * schedule, proximity, flash frequency, and sensor temperature and pressure. It is the value
 * carried as EXTRA_LANTERN_STATUS. The outer setters are protected, so only the package and
 * subclasses fill it, while receivers use the public getters. The int overloads map codes 0, 1 and
 * 2 to enum values and leave the field unchanged for any other code.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;

public class LanternStatus implements Serializable {

	// -----------------------------------------------------------------------------------------------------
	//
	// Private Variables
	//
	// -----------------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 1L;

	private boolean keyAuthenticated;

	/**
	 * Stays null until a setter runs, since no constructor sets it.
	 */
	private LightState lightState;

	private int lightBrightness;

	/**
	 * Null until setLightAutoOff is called.
	 */
	private LightAutoOff lightAutoOff;

	private boolean isProximityOn;

	private int lightFlashFrequency;

	private double sensorTemperature;

	private double sensorPressure;

	// -----------------------------------------------------------------------------------------------------
	//
	// Enumration
	//
	// -----------------------------------------------------------------------------------------------------
	public enum LightAutoOffOption {
		DISABLE, ONE_SHOOT, EVERY_DAY
	}

	public enum LightState {
		ALL_OFF, MAIN_LIGHT_ON, NIGHT_LIGHT_ON
	}

	// -----------------------------------------------------------------------------------------------------
	//
	// Public Methods
	//
	// -----------------------------------------------------------------------------------------------------
	public boolean isKeyAuthenticated() {
		return keyAuthenticated;
	}

	protected void setKeyAuthenticated(boolean keyAuthenticated) {
		this.keyAuthenticated = keyAuthenticated;
	}

	public LightState getLightState() {
		return lightState;
	}

	protected void setLightState(LightState lightState) {
		this.lightState = lightState;
	}

	/**
	 * For example, 1 gives MAIN_LIGHT_ON, while 3 or -1 leaves lightState as it was, which is null
	 * on a fresh object.
	 */
	protected void setLightState(int state) {
		switch (state) {
		case 0:
			lightState = LightState.ALL_OFF;
			break;

		case 1:
			lightState = LightState.MAIN_LIGHT_ON;
			break;

		case 2:
			lightState = LightState.NIGHT_LIGHT_ON;
			break;
		}
	}

	public int getLightBrightness() {
		return lightBrightness;
	}

	protected void setLightBrightness(int lightBrightness) {
		this.lightBrightness = lightBrightness;
	}

	public boolean isProximityOn() {
		return isProximityOn;
	}

	protected void setProximityOn(boolean isProximityOn) {
		this.isProximityOn = isProximityOn;
	}

	public LightAutoOff getLightAutoOff() {
		return lightAutoOff;
	}

	protected void setLightAutoOff(LightAutoOff lightAutoOff) {
		this.lightAutoOff = lightAutoOff;
	}

	public int getLightFlashFrequency() {
		return lightFlashFrequency;
	}

	protected void setLightFlashFrequency(int lightFlashFrequency) {
		this.lightFlashFrequency = lightFlashFrequency;
	}

	public double getSensorTemperature() {
		return sensorTemperature;
	}

	protected void setSensorTemperature(double sensorTemperature) {
		this.sensorTemperature = sensorTemperature;
	}

	public double getSensorPressure() {
		return sensorPressure;
	}

	protected void setSensorPressure(double sensorPressure) {
		this.sensorPressure = sensorPressure;
	}

	/**
	 * A non-static inner class: each instance keeps a hidden reference to its enclosing
	 * LanternStatus, which is serialized along with it. Its setters are public, unlike the outer
	 * ones.
	 */
	public class LightAutoOff implements Serializable {
		private static final long serialVersionUID = 1L;

		private LightAutoOffOption lightAutoOffOption;

		/**
		 * Hour and minute of the off time are stored as given, with no range check.
		 */
		private int targetOffHour;

		private int targetOffMinute;

		public LightAutoOffOption getLightAutoOffOption() {
			return lightAutoOffOption;
		}

		public void setLightAutoOffOption(LightAutoOffOption lightAutoOffOption) {
			this.lightAutoOffOption = lightAutoOffOption;
		}

		/**
		 * Same mapping: 0 gives DISABLE, 1 ONE_SHOOT, 2 EVERY_DAY; any other code keeps the
		 * previous value.
		 */
		public void setLightAutoOffOption(int option) {
			switch (option) {
			case 0:
				lightAutoOffOption = LightAutoOffOption.DISABLE;
				break;

			case 1:
				lightAutoOffOption = LightAutoOffOption.ONE_SHOOT;
				break;

			case 2:
				lightAutoOffOption = LightAutoOffOption.EVERY_DAY;
				break;
			}
		}

		public int getTargetOffHour() {
			return targetOffHour;
		}

		public void setTargetOffHour(int targetOffHour) {
			this.targetOffHour = targetOffHour;
		}

		public int getTargetOffMinute() {
			return targetOffMinute;
		}

		public void setTargetOffMinute(int targetOffMinute) {
			this.targetOffMinute = targetOffMinute;
		}
	}
}
