/*
 * Checks under Robolectric that DatabaseManager's static records round-trip through a file. A
 * record saved with SaveData is found again after LoadData reads the same file. Lookups match on
 * both the name and the channel number. A record added after the save is expected to be gone once
 * the file is loaded again.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera records MainActivity keeps: what was saved comes back on the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    @Test
    public void savedRecordsAreReadBackOnTheNextLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseManager.LoadData(context, "DevInfo.dat"); // nothing saved yet
        assertNull(DatabaseManager.Get("cam-a", 1));
        DatabaseManager.Add(new DeviceInfo(0, "cam-a", "ACMEVISION", "cam-a", "admin", "", "", 0, 1, null));
        assertTrue(DatabaseManager.SaveData("DevInfo.dat"));
        DatabaseManager.Add(new DeviceInfo(0, "cam-b", "ACMEVISION", "cam-b", "admin", "", "", 0, 0, null));

        // This reload stands for the next launch: the test expects the file's contents to replace
        // what is in memory, so cam-b, added only in memory, must not survive it.
        DatabaseManager.LoadData(context, "DevInfo.dat");
        assertEquals("ACMEVISION", DatabaseManager.Get("cam-a", 1).NickName);
        assertNull(DatabaseManager.Get("cam-a", 0)); // another channel
        assertNull(DatabaseManager.Get("cam-b", 0)); // added after the save
    }
}
