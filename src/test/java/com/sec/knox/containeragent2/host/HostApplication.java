package com.sec.knox.containeragent2.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersonaDeviceServices;
import android.os.PersonaDeviceState;

import com.android.internal.appwidget.IAppWidgetService;
import com.sec.enterprise.knox.ccm.IClientCertificateManager;
import com.sec.enterprise.knox.container.IKnoxContainerManager;
import com.sec.enterprise.knox.container.IRCPPolicy;
import com.sec.enterprise.knox.ucm.core.IUcmService;
import com.sec.knox.bridge.BridgeServiceStandIn;
import com.sec.knox.switcher.knoxusage.UsageProviderStandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The test application (robolectric.properties): Robolectric makes a new one for each test, and
 * its onCreate puts the device in place before the test runs. It resets the device state
 * (android.os.PersonaDeviceState), registers the vendor binder services and the app widget
 * service that the app asks ServiceManager for, makes the bridge service's action, in its
 * package, bind to its stand-in, and hosts the usage provider that the device runs for its
 * owner (0).
 *
 * The process's user is Robolectric's: an app uid of user 0, the owner. A test that runs as a
 * container calls ShadowProcess.setUid(userId * 100000 + 10000) first, and adds that container
 * (PersonaDeviceState.addContainer).
 */
public class HostApplication extends Application {
    public static final String BRIDGE_SERVICE_ACTION = "com.samsung.knox.bridgeservice";
    public static final String BRIDGE_PACKAGE = "com.sec.knox.bridge";
    public static final String USAGE_AUTHORITY = "com.sec.knox.switcher.knoxusage.knoxusageprovider";

    @Override
    public void onCreate() {
        super.onCreate();
        PersonaDeviceState.reset();

        ShadowServiceManager.addBinderService("mum_container_rcp_policy", IRCPPolicy.class,
                PersonaDeviceServices.rcpPolicy());
        ShadowServiceManager.addBinderService("mum_container_policy", IKnoxContainerManager.class,
                PersonaDeviceServices.knoxContainerManager());
        ShadowServiceManager.addBinderService("knox_ccm_policy", IClientCertificateManager.class,
                PersonaDeviceServices.clientCertificateManager());
        ShadowServiceManager.addBinderService("com.samsung.ucs.ucsservice", IUcmService.class,
                PersonaDeviceServices.ucmService());
        // The device's app widget service (Robolectric registers none); removing every widget
        // host is logged in the device state's calls.
        ShadowServiceManager.addBinderService(Context.APPWIDGET_SERVICE, IAppWidgetService.class,
                new IAppWidgetService.Default() {
                    @Override
                    public void deleteAllHosts() {
                        PersonaDeviceState.calls.add("deleteAllHosts");
                    }
                });

        Intent bridge = new Intent().setAction(BRIDGE_SERVICE_ACTION).setPackage(BRIDGE_PACKAGE);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bridge,
                new ComponentName(BRIDGE_PACKAGE, BridgeServiceStandIn.class.getName()),
                new BridgeServiceStandIn().onBind(bridge));

        // The app asks for the owner's provider ("0@" + authority), which Robolectric looks up as is.
        UsageProviderStandIn usage = Robolectric.buildContentProvider(UsageProviderStandIn.class)
                .create(USAGE_AUTHORITY).get();
        ShadowContentResolver.registerProviderInternal("0@" + USAGE_AUTHORITY, usage);
    }
}
