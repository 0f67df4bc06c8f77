/*
 * A serializable camera record that DatabaseManager saves to disk and matches by UID and
 * ChannelIndex. Its constructor copies each argument into the public field of the same meaning,
 * and every field stays writable.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One camera record: its ids, account and the channel it shows.
 */
public class DeviceInfo implements Serializable {
    public long DBID;
    public String UUID;
    public String NickName;
    public String UID;
    public String View_Account;
    public String View_Password;
    public String Status;
    public int ConnectionStatus;
    public int ChannelIndex;
    /**
     * Transient, so saving drops the bitmap and a loaded record has null here.
     */
    public transient Bitmap Snapshot;

    public DeviceInfo(long dbId, String uuid, String nickName, String uid, String viewAccount, String viewPassword,
                      String status, int connectionStatus, int channelIndex, Bitmap snapshot) {
        DBID = dbId;
        UUID = uuid;
        NickName = nickName;
        UID = uid;
        View_Account = viewAccount;
        View_Password = viewPassword;
        Status = status;
        ConnectionStatus = connectionStatus;
        ChannelIndex = channelIndex;
        Snapshot = snapshot;
    }
}
