/*
 * Stand-ins for the device's vendor framework binder services that the app reaches through
 * ServiceManager ("mum_container_rcp_policy", "mum_container_policy", "knox_ccm_policy",
 * "com.samsung.ucs.ucsservice"; the test host registers them) and through
 * PersonaManager.getRCPInterface(). They answer from PersonaDeviceState.
 */
package android.os;

import android.app.enterprise.ContextInfo;
import android.content.IRCPInterface;

import com.sec.enterprise.knox.ccm.IClientCertificateManager;
import com.sec.enterprise.knox.container.IKnoxContainerManager;
import com.sec.enterprise.knox.container.IRCPPolicy;
import com.sec.enterprise.knox.ucm.core.IUcmService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PersonaDeviceServices {
    private PersonaDeviceServices() {
    }

    /** A data-sync policy may be changed until the state says otherwise. */
    public static IRCPPolicy rcpPolicy() {
        return new IRCPPolicy.Stub() {
            @Override
            public boolean getAllowChangeDataSyncPolicy(ContextInfo contextInfo, String app, String property) {
                Boolean b = PersonaDeviceState.allowChangeDataSync.get(app + "/" + property);
                return b == null || b;
            }
        };
    }

    /** An option not set in the state answers the caller's default. */
    public static IKnoxContainerManager knoxContainerManager() {
        return new IKnoxContainerManager.Stub() {
            @Override
            public boolean isSettingsOptionEnabledInternal(int userId, String option, boolean defaultValue) {
                Boolean b = PersonaDeviceState.settingsOptions.get(userId + "/" + option);
                return b != null ? b : defaultValue;
            }
        };
    }

    public static IClientCertificateManager clientCertificateManager() {
        return new IClientCertificateManager.Stub() {
            @Override
            public String getCCMVersion() {
                return PersonaDeviceState.ccmVersion;
            }

            @Override
            public boolean isCCMEmptyForKeyChain(ContextInfo contextInfo) {
                return PersonaDeviceState.ccmEmptyForKeyChain;
            }
        };
    }

    public static IUcmService ucmService() {
        return new IUcmService.Stub() {
            @Override
            public String getKeyguardStorageForCurrentUser(int userId) {
                return PersonaDeviceState.keyguardStorage.get(userId);
            }
        };
    }

    /** Files of each user's /mnt/sdcard (PersonaDeviceState.mapPath). */
    static IRCPInterface rcpInterface() {
        return new IRCPInterface() {
            @Override
            public boolean isFileExist(String path, int userId) {
                return PersonaDeviceState.mapPath(userId, path).exists();
            }

            /** null for a missing file; else "last_modified_date". */
            @Override
            public Bundle getFileInfo(String path, int userId) {
                File f = PersonaDeviceState.mapPath(userId, path);
                if (!f.exists()) {
                    return null;
                }
                Bundle b = new Bundle();
                b.putLong("last_modified_date", f.lastModified());
                return b;
            }

            /** The names in a folder; empty for a missing one. */
            @Override
            public List<String> getFiles(String path, int userId) {
                List<String> names = new ArrayList<String>();
                String[] list = PersonaDeviceState.mapPath(userId, path).list();
                if (list != null) {
                    for (String n : list) {
                        names.add(n);
                    }
                }
                return names;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
    }
}
