/*
 * Checks that AdParamsStore values survive a fresh instance through SharedPreferences, that
 * turning off AdLogger.deviceInfoEnabled hides the stored imsi, and that an aaid already in
 * preferences is returned.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.torralor.exitpage.common.AdParamsStore;

import org.junit.Test;

public class AdParamsStoreTest extends HostAppTest {

    /** A new instance, as after a restart: only SharedPreferences carry the values over. */
    private AdParamsStore reopened() throws Exception {
        reset(AdParamsStore.class);
        return AdParamsStore.getInstance(context);
    }

    @Test
    public void paramsAreKeptAcrossInstances() throws Exception {
        AdParamsStore store = AdParamsStore.getInstance(context);
        // Switchers start enabled. Only switcher 3 is turned off, so switcher 4 must still read
        // true after reopening.
        assertTrue(store.isSwitcherEnabled(3));
        store.setSwitcherEnabled(3, false);
        // Stay times add up: 30 plus 15 must read back as 45 from the new instance.
        store.addStayTime(30);
        store.addStayTime(15);
        store.setImsi("imsi-1");

        store = reopened();
        assertFalse(store.isSwitcherEnabled(3));
        assertTrue(store.isSwitcherEnabled(4));
        assertEquals(45, store.getStayTime());
        assertEquals("imsi-1", store.getImsi());
        AdLogger.deviceInfoEnabled = false;
        assertEquals("", store.getImsi());
    }

    @Test
    public void aStoredAaidWinsOverTheDevicesId() throws Exception {
        // Writes the aaid straight into the preferences file before the store is reopened, so the
        // value can only come from there.
        context.getSharedPreferences("suishen_ad_pramas", Context.MODE_PRIVATE).edit().putString("aaid", "stored-aaid").commit();

        assertEquals("stored-aaid", reopened().getAaid());
    }
}
