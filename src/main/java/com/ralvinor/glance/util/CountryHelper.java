/*
 * Builds a sorted list of country display names from every available Locale, using the app locale
 * for the names. The same pass records which names count as imperial (US, LR, MM) and which use a
 * 12-hour clock (US). Results are kept in static fields, and the getters build them on first use.
 * The lists hold display names, so isMetric and is12Hr must be given names as getCountries returns
 * them.
 */
package com.ralvinor.glance.util;

import com.ralvinor.glance.GlanceApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class CountryHelper {

  private static final String[] imperialLocale = {"US", "LR", "MM"};
  private static final String[] timeFormat12HrLocal = {"US"};
  private static ArrayList<String> imperialCountry;
  private static ArrayList<String> TimeFormat12hrCountry;

  public static CharSequence[] getCountries() {
    // Once countries is set, it is returned as is, and the imperial and 12-hour lists are not
    // rebuilt.
    if (countries != null) {
      return countries;
    }

    Locale[] locales = Locale.getAvailableLocales();
    ArrayList<String> countriesArray = new ArrayList<String>();

    imperialCountry = new ArrayList<String>();
    TimeFormat12hrCountry = new ArrayList<String>();


      for (Locale locale : locales) {
      String country = locale.getDisplayCountry(GlanceApp.getAppLocale());
      // Language-only locales have an empty country name and are skipped. A name shared by several
      // locales is added once, and only the first locale's country code is checked.
      if (country.trim().length() > 0 && !countriesArray.contains(country)) {
        countriesArray.add(country);

        if (Arrays.asList(imperialLocale).contains(locale.getCountry())) {
          imperialCountry.add(country);
        }

        if (Arrays.asList(timeFormat12HrLocal).contains(locale.getCountry())) {
          TimeFormat12hrCountry.add(country);
        }

      }
    }

    Collections.sort(countriesArray);
    countries = countriesArray.toArray(new CharSequence[countriesArray.size()]);
    return countries;
  }

  public static ArrayList<String> getImperialCountry() {
    if (imperialCountry == null) {
      getCountries();
    }
    return imperialCountry;
  }
  public static ArrayList<String> get12HrCountry() {
    if (TimeFormat12hrCountry == null) {
      getCountries();
    }
    return TimeFormat12hrCountry;
  }

  /**
   * A name that is not in the imperial list, including an unknown one, counts as metric.
   */
  public static boolean isMetric(String country) {
    return !getImperialCountry().contains(country);
  }

  public static boolean is12Hr(String country) {
    return get12HrCountry().contains(country);
  }

  public static CharSequence[] countries;
}
