/*
 * Inflates every layout in R.layout with a real activity's inflater and collects each failure
 * instead of stopping at the first. A single run therefore reports all broken layouts, one line
 * each, with the root cause of each one.
 */
package com.telmemex.assistant.mobile.market;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every layout must inflate, with the project's own views by their class names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<String>();
        // Reflection over the public static fields of R.layout yields every layout id;
        // getInt(null) reads the static value.
        for (Field field : R.layout.class.getFields()) {
            try {
                inflater.inflate(field.getInt(null), null);
            } catch (Throwable e) {
                // Keeps the deepest cause in the chain, so the report shows the root exception
                // rather than the exceptions wrapped around it.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(field.getName() + ": " + cause);
            }
        }
        // The joined failure list is the assertion message, so a failing run names every layout
        // that failed.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
