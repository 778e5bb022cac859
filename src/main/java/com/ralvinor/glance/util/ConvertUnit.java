/*
 * Static conversions between metric and imperial units of weight, length and distance, done by
 * multiplying by fixed factors.
 */
package com.ralvinor.glance.util;

public class ConvertUnit {

  public static double convertKGtoLBS(final double weightInKg) {
    final double ret = weightInKg * 2.20462262;
    return ret;
  }

  public static double convertLBStoKG(final double weightInLBS) {
    return 0.453592 * weightInLBS;
  }

  public static double convertMetertoMile(final double lengthInMeter) {
    final double ret = lengthInMeter * 0.000621371192;
    return ret;
  }

  public static double convertCMtoFeet(final double lengthInCM) {
    final double ret = lengthInCM * 0.032808399;
    return ret;
  }

  public static double convertCMtoInch(final double lengthInCM) {
    final double ret = lengthInCM * 0.393700787;
    return ret;
  }

  /**
   * Rounds the total inches first and then splits them: 180 cm is 70.87 in, which rounds to 71,
   * giving 5 feet here and 71 % 12 = 11 inches in convertCMSplitInch.
   */
  public static int convertCMSplitFeet(final double lengthInCM) {
    return (int) (Math.round(convertCMtoInch(lengthInCM))/12);
  }

  public static int convertCMSplitInch(final double lengthInCM) {
    return (int) (Math.round(convertCMtoInch(lengthInCM))%12);
  }

  /**
   * Adds both parts in centimetres: 5 ft 11 in gives 5*30.48 + 11*2.54 = 180.34.
   */
  public static double convertFtIntoCM(double lenthInFt, double lengthInInch) {
    return (lengthInInch*2.54)+(lenthInFt*30.48);
  }

  public static double convertInchtoCM(double lengthInInch) {
    return lengthInInch*2.54;
  }

  public static double convertMiletoKM(double lengthInMile) {
    return lengthInMile * 1.609344;
  }

    /**
     * Converts metres to centimetres first, so it can reuse the centimetre-to-feet factor.
     */
    public static double convertMetertoFt(double lengthInMeter) {
        return lengthInMeter * 100 * 0.032808399;
    }
}
