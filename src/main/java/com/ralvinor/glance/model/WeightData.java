/*
 * Holds one weight reading with its time and owning user. The copy constructor copies all three
 * fields, and toString prints them with the user in quotes.
 */
package com.ralvinor.glance.model;

public class WeightData {
    public long time;
    public int weight;
    public String user;

    public WeightData(){}
    public WeightData(long time, int weight, String user) {
        this.time = time;
        this.weight = weight;
        this.user = user;
    }

    public WeightData(WeightData weightData) {
        this.time = weightData.time;
        this.weight = weightData.weight;
        this.user = weightData.user;
    }

    @Override
    public String toString() {
        return "WeightData{" +
                "time=" + time +
                ", weight=" + weight +
                ", user='" + user + '\'' +
                '}';
    }
}
