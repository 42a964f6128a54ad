package com.welrovex.chaosapp;

import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaosapp.application.BLYApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The manifest's application starts and CRuntime reads the manifest's meta-data. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationFromManifestInitialisesRuntime() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BLYApplication);
        assertEquals("com.sample.clonedapp", CRuntime.pluginPackage);
        assertEquals("Cloned App", CRuntime.pluginName);
        assertTrue(CRuntime.sdcardVirtual);
        assertTrue(CRuntime.isMainProcess());
        assertEquals("com.welrovex.chaosapp", CRuntime.hostProcess);
    }
}
