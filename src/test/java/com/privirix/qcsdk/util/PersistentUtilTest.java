package com.privirix.qcsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentUtilTest {

    @Test
    public void storedValueIsReadBackByAFreshInstanceAndNullRemovesIt() {
        Context ctx = RuntimeEnvironment.getApplication();
        PersistentUtil first = new PersistentUtil();
        first.init(ctx);
        first.setPersistentValue("device_id", "dev-123");

        // A second instance reads what the first one wrote, so the value lives in shared storage
        // rather than in instance memory.
        PersistentUtil fresh = new PersistentUtil();
        fresh.init(ctx);
        assertEquals("dev-123", fresh.getPersistentValue("device_id"));

        // Writing null removes the key, and the other instance sees the removal too.
        first.setPersistentValue("device_id", null);
        assertNull(fresh.getPersistentValue("device_id"));
    }
}
