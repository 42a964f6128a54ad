package ref.android.media;

import android.os.IInterface;

import ref.RefClass;
import ref.ReferenceHolder;
import ref.StaticMethodRef;

/**
 * Mirror of android.media.AudioManager.
 */
public class AudioManager {
    public static Class<?> TYPE = RefClass.load(AudioManager.class, "android.media.AudioManager");
    public static StaticMethodRef<IInterface> getService;
    public static ReferenceHolder<IInterface> sService;
}
