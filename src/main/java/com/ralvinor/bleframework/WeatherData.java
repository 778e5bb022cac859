/*
 * Holds one decoded weather reading. It has current, minimum and maximum temperature and humidity,
 * a battery level and a validity flag. Getters are public and setters are protected, so only
 * package code fills it in.
 */
package com.ralvinor.bleframework;

import java.io.Serializable;

/**
 * Serializable, so a whole reading can travel in an Intent or Bundle; every SensorData field must
 * therefore be serializable too.
 */
public class WeatherData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays false unless the parser has passed both the checksum and the packet id and length
	 * checks.
	 */
	private boolean mValid;
	/**
	 * The six SensorData fields stay null when the reading is invalid, so callers should check
	 * isValid() before using them.
	 */
	private SensorData temperatureCurrent;
	private SensorData temperatureMinimum;
	private SensorData temperatureMaximum;
	private SensorData humidityCurrent;
	private SensorData humidityMinimum;
	private SensorData humidityMaximum;
	/**
	 * Key-unmasked battery byte in 0..255 when set by the parser.
	 */
	private int batteryLevel = 0;
	/**
	 * No code here sets it; it keeps the default of 0 unless package code calls the setter.
	 */
	private int noiseLevel;

	public SensorData getTemperatureCurrent() {
		return temperatureCurrent;
	}

	protected void setTemperatureCurrent(SensorData temperatureCurrent) {
		this.temperatureCurrent = temperatureCurrent;
	}

	public SensorData getTemperatureMinimum() {
		return temperatureMinimum;
	}

	protected void setTemperatureMinimum(SensorData temperatureMinimum) {
		this.temperatureMinimum = temperatureMinimum;
	}

	public SensorData getTemperatureMaximum() {
		return temperatureMaximum;
	}

	protected void setTemperatureMaximum(SensorData temperatureMaximum) {
		this.temperatureMaximum = temperatureMaximum;
	}

	public SensorData getHumidityCurrent() {
		return humidityCurrent;
	}

	protected void setHumidityCurrent(SensorData humidityCurrent) {
		this.humidityCurrent = humidityCurrent;
	}

	public SensorData getHumidityMinimum() {
		return humidityMinimum;
	}

	protected void setHumidityMinimum(SensorData humidityMinimum) {
		this.humidityMinimum = humidityMinimum;
	}

	public SensorData getHumidityMaximum() {
		return humidityMaximum;
	}

	protected void setHumidityMaximum(SensorData humidityMaximum) {
		this.humidityMaximum = humidityMaximum;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	protected void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public int getNoiseLevel() {
		return noiseLevel;
	}

	protected void setNoiseLevel(int noiseLevel) {
		this.noiseLevel = noiseLevel;
	}

	public boolean isValid() {
		return mValid;
	}

	protected void setValid(boolean valid) {
		this.mValid = valid;
	}

}
