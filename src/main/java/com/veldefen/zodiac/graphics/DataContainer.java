/*
 * Holds weather values and a temperature-unit flag as plain mutable fields with getters and
 * setters; nothing here validates or converts them, so callers decide how the temperature and the
 * sunrise and sunset longs are expressed.
 */
package com.veldefen.zodiac.graphics;

public class DataContainer {
    private boolean isCelsius = false;
    /**
     * Null until setWeatherShort is called, so readers of getWeatherShort must handle null; the
     * numeric fields start at 0 instead.
     */
    private String weatherShort = null;
    private float weatherTemp = 0;
    private long weatherSunrise = 0;
    private long  weatherSunset = 0;

    public boolean isCelsius() {
        return isCelsius;
    }

    public void setCelsius(boolean celsius) {
        isCelsius = celsius;
    }


    public void setWeatherShort(String weatherShort) {
        this.weatherShort = weatherShort;
    }

    public void setWeatherTemp(float weatherTemp) {
        this.weatherTemp = weatherTemp;
    }

    public void setWeatherSunrise(long weatherSunrise) {
        this.weatherSunrise = weatherSunrise;
    }

    public void setWeatherSunset(long weatherSunset) {
        this.weatherSunset = weatherSunset;
    }

    public String getWeatherShort() {
        return weatherShort;
    }

    public float getWeatherTemp() {
        return weatherTemp;
    }

    public long getWeatherSunrise() {
        return weatherSunrise;
    }

    public long getWeatherSunset() {
        return weatherSunset;
    }


}
