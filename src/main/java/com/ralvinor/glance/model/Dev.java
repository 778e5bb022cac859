/*
 * Plain holder for a name and a description, both null until set.
 */
package com.ralvinor.glance.model;

public class Dev {
    public String devDesc;
    public String devName;
}
