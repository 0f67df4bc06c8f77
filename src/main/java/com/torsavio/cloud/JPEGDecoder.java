/*
 * Decodes each frame as a compressed image with BitmapFactory, keeps the result as the snapshot
 * and passes it to the bound callback. Each call replaces the previous snapshot rather than
 * drawing into it.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

//JPEG解码器
public class JPEGDecoder extends AbstractObject.IVideoDecoder {
    private AbstractObject.IVideoDataCallback  callback            = null;             //视频回调
    private int                 channelId           = -1;               //通道编号
    /**
     * Replaced by every PutFrameData call and null when the last frame could not be decoded.
     */
    private Bitmap              snapshot            = null;             //快照
    
    //构造函数 频道编号
    public JPEGDecoder(int channelId) {
        try {
            this.channelId = channelId;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //绑定事件回调
    @Override
    public boolean BindCallback(AbstractObject.IVideoDataCallback callback) {
        try {
            this.callback = callback;
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //获取快照
    @Override
    public Bitmap GetSnapshot() {
        Bitmap snapshot = this.snapshot;
        if (snapshot == null) return null;
        // Returns the same bitmap object rather than a copy, so later frames do not change it.
        synchronized ( snapshot ) { return snapshot; }
    }

    //放入帧数据
    @Override
    public boolean PutFrameData(int codecId, byte[] frameData, int frameLength, long timestamp, boolean isKeyFrame) {
        try {
            //对数据进行解码，获得图像快照
            snapshot = BitmapFactory.decodeByteArray(frameData, 0, frameLength);
            //触发回调
            if (callback != null) {
                // The bitmap is passed even when decoding produced null.
                callback.OnDecodedData(channelId, 113, snapshot, 0, timestamp);
            }
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }
}
