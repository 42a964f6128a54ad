package android.content.pm;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the platform's legacy install observer (gone from the Android 15 class path):
 * told a package's install result.
 */
public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;
}
