/*
 * Saves a SparseArray of strings through ActConfigStore and one through ParamConfigStore under a
 * plain Application, then loads each back. Each value must come back under the same integer key it
 * was saved with.
 */
package com.telmemex.assistant.mobile.market.cache;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActConfigStoreTest {

    @Test
    public void serverActsComeBackUnderTheirOwnKeys() {
        Application app = RuntimeEnvironment.getApplication();
        SparseArray<String> acts = new SparseArray<String>();
        // The keys are far apart (226 and 1), so the store must keep the given keys rather than
        // renumber the entries.
        acts.put(226, "act=301&iv=3");
        acts.put(1, "act=2");
        ActConfigStore.saveActs(app, acts);

        SparseArray<String> loaded = ActConfigStore.loadActs(app);
        // A size of 2 shows that nothing besides the two saved entries came back.
        assertEquals(2, loaded.size());
        assertEquals("act=301&iv=3", loaded.get(226));
        assertEquals("act=2", loaded.get(1));

        // the client config (e.g. the update interval, key 1) is kept the same way
        SparseArray<String> params = new SparseArray<String>();
        params.put(1, "24");
        ParamConfigStore.saveParams(app, params);
        assertEquals("24", ParamConfigStore.loadParams(app).get(1));
    }
}
