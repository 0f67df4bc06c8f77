/*
 * Decodes MPEG-4 visual, HEVC or AVC frames with Android MediaCodec and turns each output picture
 * into a bitmap. resetCodec creates and starts a codec configured without a surface, so output
 * stays in memory. PutFrameData queues one frame and then drains the output. Each output picture
 * is repacked from the codec's flexible YUV 4:2:0 layout into NV21 in colorBuffer. GetBitmap
 * converts that buffer to RGBA with a RenderScript intrinsic into the shared snapshot, which then
 * goes to the callback. GetSnapshot copies that bitmap under the same lock; Close frees the codec
 * and the RenderScript objects.
 */
package com.torsavio.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(16)
public class HWVideoDecoder extends AbstractObject.IVideoDecoder {
    /**
     * Byte template sent as csd-0 for video/mp4v-es streams. resetCodec patches bytes 23 to 28 in
     * place with the stream size, and bits kept by its masks carry over from earlier resets.
     */
    byte[]                      codecSpecificData   = new byte[] { 0, 0, 1, (byte)0xB0,
            0x03,0x00,0x00,0x01,(byte)0xB5,0x09,0x00,0x00,0x01,0x00,0x00,0x00,0x01,0x20,0x00,(byte)0xC4,(byte)0x88,(byte)0xBA,(byte)0x98,0x50,0x00,0x40,0x01,(byte)0x44,0x3F };
    private AbstractObject.IVideoDataCallback  callback            = null;             //视频回调
    private int                 channelId           = -1;               //通道编号
    private MediaFormat         format              = null;             //格式化数据
    private Activity            activity            = null;             //活动数据
    private Surface             surface             = null;             //内存面
    private MediaCodec          codec               = null;             //硬解码组件
    /**
     * Reused by every dequeueOutputBuffer call; its offset and size describe the current output
     * buffer.
     */
    private MediaCodec.BufferInfo bufferInfo        = new MediaCodec.BufferInfo();
    /**
     * This and the next three fields are created together on the first GetBitmap call, sized to
     * that frame, and destroyed in Close.
     */
    private RenderScript        renderScript        = null;
    private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = null;
    private Allocation          yuvAllocation       = null;
    private Allocation          rgbAllocation       = null;
    /**
     * Holds one NV21 picture of width*height*3/2 bytes, for example 640x480 gives 460,800.
     */
    private byte[]              colorBuffer         = null;
    /**
     * Overwritten in place by each decoded picture; GetSnapshot hands out copies of it.
     */
    private Bitmap              snapshot            = null;
    private int                 width               = 0;                //宽度
    private int                 height              = 0;                //高度
    /**
     * Set by WaitForKeyFrame and cleared by the next PutFrameData call that queues a frame.
     */
    private boolean             waitKeyFrame        = false;            //等待关键帧

    //构造函数 活动 显示面板 频道编号 编码类型 码流宽度 码流高度
    public HWVideoDecoder(Activity activity, Surface surface, int channelId, int codecType, int streamWidth, int streamHeight) {
        try {
            //记录数据
            this._IsSupportHWAcc = true; //支持硬解码功能
            this.channelId = channelId;
            //编码类型
            String mimeType = "";
            // Maps codecType 2, 3 and 4 to MIME types; any other value leaves the MIME type empty.
            if (codecType == 2) mimeType = "video/mp4v-es";
            if (codecType == 4) mimeType = "video/hevc";
            if (codecType == 3) mimeType = "video/avc";
            //创建硬件解码实例
            resetCodec(activity, surface, mimeType, streamWidth, streamHeight);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //重置硬解码器
    private boolean resetCodec(Activity activity, Surface surface, String mimeType, int streamWidth, int streamHeight) {
        try {
            //赋值
            if (codec != null) Stop();
            //创建硬解码组件
            codec = MediaCodec.createDecoderByType( mimeType );
            if (codec != null) {
                this.activity = activity;
                this.surface = surface;
                //创建硬解码数据格式
                format = MediaFormat.createVideoFormat(mimeType, streamWidth, streamHeight);
                //设置MPEG类型的参数
                if (mimeType.equals("video/mp4v-es")) {
                    // With width 640 and height 480: 640>>9 is 1, 640>>1 masked is 0x40 for byte
                    // 24, byte 25 gets 480>>7 = 3, and byte 26 gets (480<<1)&0xFF = 0xC0.
                    codecSpecificData[23]   = (byte)((codecSpecificData[23] & 0xF0) | ((streamWidth >> 9) & 0xFF));
                    codecSpecificData[24]   = (byte)((codecSpecificData[24] & 0) | ((streamWidth >> 1) & 0xFF));
                    codecSpecificData[25]   = (byte)((codecSpecificData[25] & 0x40) | ((streamWidth << 7) & 0xFF) | ((streamHeight >> 7) & 0xFF));
                    codecSpecificData[26]   = (byte)((codecSpecificData[26] & 1) | ((streamHeight << 1) & 0xFF));
                    codecSpecificData[27]   = 0x49;
                    codecSpecificData[28]   = 0xF;
                    // Wraps the shared array, so the format refers to the same patched bytes.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(codecSpecificData));
                }
                //取得格式
                if (format != null) {
                    //解码输出到内存，不直接绘制到显示面板
                    this.surface = null;
                    //获得宽高
                    this.width = streamWidth;
                    // Stay at the configured stream size; PutFrameData copies exactly this many
                    // rows and columns whatever size the codec reports.
                    this.height = streamHeight;
                    //设置颜色格式
                    format.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

                    //配置硬解码
                    codec.configure(format, this.surface, null, 0);
                    //开启硬解码
                    codec.start();
                    //打印日志
                    Tools.Log.Print(2, "HWVideoDecoder reset OK");
                    //返回成功
                    return true;
                }
            }
        } catch (Exception e) {
            // Any failure while creating, configuring or starting the codec ends up here, and the
            // method returns false.
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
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

    //关闭
    @Override
    public void Close() {
        try {
            if (codec != null) {
                // Flushed and stopped before release. Afterwards codec is null, so PutFrameData
                // skips all work but still returns true.
                codec.flush();
                codec.stop();
                codec.release();
                codec = null;
            }
            if (renderScript != null) {
                // The allocations and the intrinsic go before the context they were made in.
                if (yuvAllocation != null) yuvAllocation.destroy();
                if (rgbAllocation != null) rgbAllocation.destroy();
                if (yuvToRgbIntrinsic != null) yuvToRgbIntrinsic.destroy();
                renderScript.destroy();
                renderScript = null;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    //获取图片
    public Bitmap GetBitmap(byte[] frameData, int frameWidth, int frameHeight, Bitmap snapshot) {
        try {
            // Empty or null input returns the given bitmap unchanged.
            if (frameData != null && frameData.length > 0) {
                //创建渲染工具
                if (this.renderScript == null) {
                    //创建渲染脚本
                    this.renderScript = RenderScript.create(this.activity);
                    // The RenderScript objects are built once from the first frame's size, and
                    // later calls reuse them at that size.
                    this.yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(this.renderScript, Element.U8_4(this.renderScript));
                    //创建数据
                    Type.Builder yuvType = new Type.Builder(this.renderScript, Element.U8(this.renderScript))
                            .setX(frameWidth)
                            .setY(frameHeight)
                            .setYuvFormat(ImageFormat.NV21)
                    ;
                    Type.Builder rgbType = new Type.Builder(this.renderScript, Element.RGBA_8888(this.renderScript))
                            .setX(frameWidth)
                            .setY(frameHeight)
                    ;
                    //内存分配
                    this.yuvAllocation = Allocation.createTyped(this.renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);
                    this.rgbAllocation = Allocation.createTyped(this.renderScript, rgbType.create(), Allocation.USAGE_SCRIPT);
                }
                //数据拷贝
                this.yuvAllocation.copyFrom( frameData );
                this.yuvToRgbIntrinsic.setInput( this.yuvAllocation );
                this.yuvToRgbIntrinsic.forEach( this.rgbAllocation );
                //创建内存
                if (snapshot == null) {
                    // A bitmap is created only when the caller passes null; callers keep the
                    // returned one and pass it back in.
                    snapshot = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                }
                //取出数据
                synchronized ( snapshot ) { this.rgbAllocation.copyTo( snapshot ); }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return snapshot;
    }

    //获取图片
    public Bitmap GetBitmap2(byte[] frameData, int frameWidth, int frameHeight, Bitmap snapshot) {
        try {
            if (frameData != null && frameData.length > 0) {
                //创建内存
                if (snapshot == null) {
                    // The bytes are copied as RGB_565 pixels, two per pixel, so 640x480 reads
                    // 614,400 bytes.
                    snapshot = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
                }
                //取出数据
                snapshot.copyPixelsFromBuffer(ByteBuffer.wrap(frameData));
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return snapshot;
    }

    //获取快照
    @Override
    public Bitmap GetSnapshot() {
        // Hands out a copy, taken under the lock the decode thread writes the bitmap under.
        if (snapshot != null) { synchronized ( snapshot ) { return snapshot.copy(snapshot.getConfig(), true); } }
        // Null until the first picture has been converted.
        return null;
    }

    //放入帧数据
    @Override
    public boolean PutFrameData(int codecId, byte[] frameData, int frameLength, long timestamp, boolean isKeyFrame) {
        try {
            // While waitKeyFrame is set, non-key frames return false and the flag stays set until
            // a frame is queued.
            if (codec != null && frameData != null && frameLength > 0) {
                if (isKeyFrame) Tools.Log.Print(0, "PutFrameData :  key frame -> " + frameLength);
                //等待关键帧
                if (waitKeyFrame && !isKeyFrame) return false;
                //从输入流队列中取缓冲区进行解码操作
                int inputBufferIndex = -1; //硬解码输入缓冲队列
                try {
                    // A timeout of 0 means no waiting: when no input buffer is free, the frame is
                    // dropped and the call returns false.
                    inputBufferIndex = codec.dequeueInputBuffer(0);
                } catch (Exception e) {
                    inputBufferIndex = -1;
                }
                if (inputBufferIndex >= 0) {
                    //向缓冲区放入数据
                    try {
                        //生成缓冲区
                        ByteBuffer inputBuffer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                ? codec.getInputBuffer(inputBufferIndex)
                                : codec.getInputBuffers()[inputBufferIndex];
                        //清除缓冲区
                        ((Buffer) inputBuffer).clear();
                        //向输入队列添加数据
                        inputBuffer.put(frameData, 0, frameLength);
                        // Queued with presentation time 0 and no flags; the timestamp only goes to
                        // the callback.
                        codec.queueInputBuffer(inputBufferIndex, 0, frameLength, 0, 0);
                    } catch (Exception e) { inputBufferIndex = -1; }
                }
                // Returns false unless the frame was queued into an input buffer (index 0 is one).
                if (inputBufferIndex < 0) return false;
                //从输出队列中取出解码操作之后的数据
                while (true) {
                    //获取索引
                    int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 1000);
                    //释放索引
                    if (outputBufferIndex >= 0) {
                        //未绑定显示面板时输出到内存
                        if (surface == null) {
                            //生成缓冲区
                            ByteBuffer outputBuffer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    ? codec.getOutputBuffer(outputBufferIndex)
                                    : codec.getOutputBuffers()[outputBufferIndex];
                            //提取缓冲区数据
                            if (outputBuffer != null && bufferInfo.size > 0) {
                                // Flexible YUV 4:2:0 comes planar (I420) or, more often,
                                // semi-planar (NV12), its rows "stride" bytes apart and its chroma
                                // "slice-height" rows in (0 or missing: the picture's own size).
                                // GetBitmap reads packed NV21: the Y rows, then V and U pairs.
                                MediaFormat outputFormat = codec.getOutputFormat();
                                // Row pitch is at least the width. For example, width 1280 with a
                                // reported stride of 1536 uses 1536, and a missing key falls back
                                // to 1280.
                                int stride = Math.max(width, outputFormat.containsKey("stride") ? outputFormat.getInteger("stride") : 0);
                                // Chroma starts below this many rows. For example, height 720 with
                                // slice-height 736 puts it at offset + 1536*736.
                                int sliceHeight = Math.max(height, outputFormat.containsKey("slice-height") ? outputFormat.getInteger("slice-height") : 0);
                                // Only COLOR_FormatYUV420Planar is treated as three planes; every
                                // other format is read as interleaved chroma pairs.
                                boolean planar = outputFormat.containsKey("color-format") && outputFormat.getInteger("color-format") == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                                int chroma = bufferInfo.offset + stride * sliceHeight;
                                // Reallocated only when the picture size no longer matches the
                                // buffer length.
                                if (colorBuffer == null || colorBuffer.length != width * height * 3 / 2) {
                                    colorBuffer = new byte[width * height * 3 / 2];
                                }
                                //获得数据
                                for (int y = 0; y < height; y++) {
                                    ((Buffer) outputBuffer).position(bufferInfo.offset + y * stride);
                                    // Copies width bytes from each luma row and skips any stride
                                    // padding.
                                    outputBuffer.get(colorBuffer, y * width, width);
                                }
                                // NV21 chroma begins right after the luma at width*height and
                                // holds one V,U pair per 2x2 block.
                                for (int y = 0, i = width * height; y < height / 2; y++) {
                                    for (int x = 0; x < width / 2; x++) {
                                        // V sample. Planar: the V plane follows the U plane, which
                                        // is stride*sliceHeight/4 bytes. Semi-planar: the odd byte
                                        // of each U,V pair, so x=3, y=2 reads chroma+2*stride+7.
                                        colorBuffer[i++] = outputBuffer.get(planar ? chroma + stride * sliceHeight / 4 + y * stride / 2 + x : chroma + y * stride + x * 2 + 1);
                                        // U sample: planar reads the U plane at half stride, for
                                        // example chroma+stride+3 for x=3, y=2; semi-planar reads
                                        // the even byte of the pair.
                                        colorBuffer[i++] = outputBuffer.get(planar ? chroma + y * stride / 2 + x : chroma + y * stride + x * 2);
                                    }
                                }
                                ((Buffer) outputBuffer).position(bufferInfo.offset);
                                //生成图像快照
                                snapshot = this.GetBitmap(colorBuffer, width, height, snapshot);
                            }
                            //释放索引
                            codec.releaseOutputBuffer(outputBufferIndex, false);
                        } else {
                            //显示图像
                            synchronized ( surface ) {
                                // Locks on the surface while the buffer is released for rendering.
                                codec.releaseOutputBuffer(outputBufferIndex, true);
                            }
                        }
                    } else {
                        //触发回调
                        if (surface == null && callback != null) {
                            // Any negative index ends the drain, whether it means no output within
                            // 1 ms or a format or buffer change. The callback fires once per call
                            // with the latest snapshot, the same bitmap object each time.
                            if (snapshot != null) callback.OnDecodedData(channelId, 113, snapshot, 0, timestamp);
                        }
                        //跳出循环
                        break;
                    }
                }
                //取消解码关键帧
                waitKeyFrame = false;
            }
            // Also returned when there is no codec or no frame data, even though nothing was
            // decoded.
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //绑定显示面板
    @Override
    public boolean SetRender(Object render) {
        //有效性判断
        if (render == null) return false;
        //绑定显示面板
        try {
            //联锁处理
            synchronized ( codec ) {
                // Locking on codec throws when there is no codec; the catch below then returns
                // false.
                surface = (Surface) render;
                // Rebuilds the codec with the MIME type and size stored in the last format.
                return resetCodec(this.activity, this.surface, format.getString("mime"), format.getInteger("width"), format.getInteger("height"));
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }

    //等待关键帧
    public boolean WaitForKeyFrame(boolean wait) {
        try {
            // Always returns false. The next PutFrameData that queues a frame clears the flag.
            waitKeyFrame = wait;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        return false;
    }
}
