/*
 * Wraps the audio service interface that the host's AudioManager caches in a BinderHook proxy, and
 * registers per-method hooks for volume, focus, mute, ringer and mode calls. The constructor
 * fetches the current interface before it calls super. install then builds the hook and writes its
 * proxy back into AudioManager.sService, so later lookups of that field return the proxy.
 * registerHooks adds some entries only when FeatureFlags reports a newer platform level.
 */
package com.welrovex.chaos.hook.audio;

import android.content.Context;
import android.os.Build;
import android.os.IInterface;
import android.support.annotation.RequiresApi;

import com.welrovex.chaos.cache.compat.FeatureFlags;
import com.welrovex.chaos.os.CRuntime;
import com.welrovex.chaos.plugin.hook.base.BinderHook;
import com.welrovex.chaos.plugin.hook.base.ArgIndexHook;
import com.welrovex.chaos.plugin.hook.base.ConstantHook;
import com.welrovex.chaos.plugin.hook.base.LastArgHook;

import ref.ReferenceHolder;
import ref.android.media.AudioManager;

@RequiresApi(Build.VERSION_CODES.KITKAT)
public class AudioManagerHook extends BinderHook {
    /**
     * Set by install; each call to install replaces it with a newly built hook.
     */
    static AudioManagerHook instance;
    public static String serviceName = Context.AUDIO_SERVICE;

    public AudioManagerHook() {
        // fetchAudioService runs as an argument to super, so BinderHook receives the
        // already-loaded original interface at construction.
        super(fetchAudioService(), serviceName);
        silenceMethod("getMode");
    }

    private static IInterface fetchAudioService() {
        // Let the system AudioManager load its service before reading the cached binder.
        CRuntime.hostContext.getSystemService(serviceName);
        // The value returned by getService is ignored; only the static field is read next.
        AudioManager.getService.invoke();
        return AudioManager.sService.get();
    }

    /**
     * 安装hook
     */
    public static void install() {
        instance = new AudioManagerHook();
        ReferenceHolder<IInterface> sService = AudioManager.sService;
        // When the holder is null, the hook is still built and stored in instance, but its proxy
        // is never written back.
        if (sService != null) {
            sService.set(instance.getProxy());
        }
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void registerHooks() {
        putHook("adjustVolume", new LastArgHook());
        putHook("adjustLocalOrRemoteStreamVolume", new LastArgHook());
        putHook("registerRemoteControlClient", new LastArgHook());
        putHook("adjustMasterVolume", new LastArgHook());
        putHook("setMasterVolume", new LastArgHook());
        putHook("adjustStreamVolume", new LastArgHook());
        // This call uses a fixed argument index of 3, unlike the other volume calls, which use
        // last-argument hooks.
        putHook("adjustSuggestedStreamVolume", new ArgIndexHook(3));
        putHook("setStreamVolume", new LastArgHook());

        putHook("requestAudioFocus", new ArgIndexHook(5));

        putHook("setMasterMute", new ArgIndexHook(2));

        putHook("setMicrophoneMute", new ArgIndexHook(1));

        putHook("setRingerModeExternal", new LastArgHook());
        putHook("setRingerModeInternal", new LastArgHook());

        putHook("setMode", new LastArgHook());

        // abandonAudioFocus is registered only when FeatureFlags.isAtLeastN() holds.
        if (FeatureFlags.isAtLeastN()) {
            putHook("abandonAudioFocus", new LastArgHook());
        }

        putHook("disableSafeMediaVolume", new LastArgHook());

        putHook("setWiredDeviceConnectionState", new LastArgHook());

        if (FeatureFlags.isAtLeastT()) {
            // This entry is added only from the T level on, with a ConstantHook holding null.
            putHook("registerMuteAwaitConnectionDispatcher", new ConstantHook(null));
        }
    }
}
