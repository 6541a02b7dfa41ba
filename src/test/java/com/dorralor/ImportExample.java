/*
 * Runs setConfigCountry and then initConfig on a Robolectric application. It then prints the
 * boolean result and the stored country and current_config, so one link can be checked by hand.
 */
package com.dorralor;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller's part: run with mvn -q test -Dtest=ImportExample -Dlink='...' -Dcountry=DE */
@RunWith(RobolectricTestRunner.class)
public class ImportExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // A missing -Dcountry or -Dlink property reaches NGParser as null.
        NGParser.setConfigCountry(context, System.getProperty("country"));
        boolean result = NGParser.initConfig(context, System.getProperty("link"));
        SharedPreferences prefs = context.getSharedPreferences("NGConfig", Context.MODE_PRIVATE);
        System.out.println("initConfig returned " + result);
        System.out.println("country: " + prefs.getString("country", null));
        System.out.println("current_config: " + prefs.getString("current_config", null));
    }
}
