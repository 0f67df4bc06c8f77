/*
 * Keeps camera records in one static list shared by the whole process. LoadData remembers the
 * app's files folder and replaces the list with the one deserialized from a file there. SaveData
 * serializes the list into that same folder, so LoadData must run first. Get scans linearly for a
 * UID and channel match, and Add appends without checking for duplicates, so Get returns the
 * earliest match.
 */
package com.torsavio.partial;

import android.content.Context;

import com.torsavio.cloud.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The camera records, kept in a file of the app's files folder.
 */
public class DatabaseManager {
    private static ArrayList<DeviceInfo> _Devices = new ArrayList<DeviceInfo>();
    private static File _FilesDir = null;

    /**
     * Reads the records saved in fileName, if any; SaveData writes to the same folder.
     */
    @SuppressWarnings("unchecked")
    public static void LoadData(Context context, String fileName) {
        // Stored before the existence check so SaveData can still write when no file exists yet.
        _FilesDir = context.getFilesDir();
        File file = new File(_FilesDir, fileName);
        if (!file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // If reading or the cast fails, the earlier list is kept and only a log line is left.
            _Devices = (ArrayList<DeviceInfo>) in.readObject();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public static boolean SaveData(String fileName) {
        // Overwrites the whole file; false means the failure was logged.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(_FilesDir, fileName)))) {
            out.writeObject(_Devices);
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public static DeviceInfo Get(String uid, int channel) {
        for (DeviceInfo device : _Devices) {
            if (device.UID.equals(uid) && device.ChannelIndex == channel) {
                return device;
            }
        }
        return null;
    }

    public static void Add(DeviceInfo device) {
        _Devices.add(device);
    }
}
