package com.torsavio.cloud;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * The SDK's base types: stored data items, tunnels, demuxers, decoders and the callbacks that the
 * caller hands in.
 */
public class AbstractObject {
    public static abstract class IDataItem {
        public abstract boolean LoadFromJSONObject(JSONObject sJObj);

        public abstract JSONObject ToJSONObject();

        public abstract boolean Assign(IDataItem nII);

        public abstract boolean IsEmpty();

        public abstract boolean Equals(IDataItem oldII);
    }

    /**
     * Carries a camera's stream to the bound callbacks.
     */
    public static abstract class ITunnel {
        public abstract boolean IsAlive();

        public abstract Object GetBindingObject();

        public abstract boolean BindVideoCallback(IVideoDataCallback video_cb);

        public abstract boolean BindAudioCallback(IAudioDataCallback audio_cb);

        public abstract boolean Start();

        public abstract boolean Stop();

        /**
         * A tunnel that carries no commands leaves these as they are and returns false.
         */
        public boolean SendCommand(int ch_idx, String data) {
            return false;
        }

        public boolean SendCommand(int ch_idx, byte[] data) {
            return false;
        }
    }

    public static abstract class IDemuxer {
        public abstract void Release();

        public abstract void Reset();

        public abstract void ForceVideoFormat(String fmt, int w, int h);

        public abstract boolean PushRawData(int fmt, byte[] dat, int len, long pts);

        public abstract boolean BindVideoCallback(IVideoDataCallback callback);

        public abstract boolean BindAudioCallback(IAudioDataCallback callback);
    }

    public static abstract class IVideoDecoder {
        protected boolean _IsSupportHWAcc = false;

        public abstract void Stop();

        public abstract void Close();

        public abstract boolean BindCallback(IVideoDataCallback callback);

        public abstract boolean SetRender(Object render);

        public abstract boolean PutFrameData(int fmt, byte[] dat, int len, long pts, boolean keyframe);

        public abstract Bitmap GetSnapshot();
    }

    /**
     * Implemented by the SDK's caller. buf and dat are reused by the next call: copy what is kept.
     */
    public interface IVideoDataCallback {
        void OnRawData(int ch, int type, Object buf, int len, long ts);

        void OnError(int ch, int code, String msg);

        void OnProbeVideo(int ch, String codec, int width, int height);

        void OnDemuxData(int ch, int codecID, byte[] dat, int len, long pts, boolean keyframe);

        void OnDecodedData(int ch, int fmt, Bitmap bmp, int len, long pts);
    }

    public interface IAudioDataCallback {
        void OnProbeAudio(int ch, String codec, int sampleRate, int channels, int bits, int maxSize);

        void OnDemuxData(int ch, int codecID, byte[] dat, int len, long pts, boolean keyframe);
    }
}
