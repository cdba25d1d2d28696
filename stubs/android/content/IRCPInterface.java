/*
 * Stand-in for the device's vendor framework binder interface IRCPInterface (file access across
 * users); its stand-in is in android.os.PersonaDeviceServices and maps each user's /mnt/sdcard
 * with PersonaDeviceState.mapPath.
 */
package android.content;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IRCPInterface extends IInterface {
    boolean isFileExist(String path, int userId) throws RemoteException;

    Bundle getFileInfo(String path, int userId) throws RemoteException;

    List<String> getFiles(String path, int userId) throws RemoteException;
}
