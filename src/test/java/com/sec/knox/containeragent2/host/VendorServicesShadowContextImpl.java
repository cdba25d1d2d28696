package com.sec.knox.containeragent2.host;

import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersonaManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The device's vendor system services for every Context (an Activity, a Service, a receiver's
 * context, the application all end in a ContextImpl): "persona" and "enterprise_policy" give the
 * stand-ins from stubs/, whose state is android.os.PersonaDeviceState. An activity started
 * for a user needs no FLAG_ACTIVITY_NEW_TASK from a non-activity context.
 * A context's user is the process's (UserHandle.myUserId(), which a test sets with
 * ShadowProcess.setUid) unless setUserId, or createContextAsUser, gave it another.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class VendorServicesShadowContextImpl extends ShadowContextImpl {
    private Integer userId;
    @RealObject
    private Context realContext;

    @Implementation
    @Override
    protected Object getSystemService(String name) {
        if ("persona".equals(name)) {
            return new PersonaManager();
        }
        if ("enterprise_policy".equals(name)) {
            return new EnterpriseDeviceManager();
        }
        return super.getSystemService(name);
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
        super.setUserId(userId);
    }

    @Implementation
    @Override
    protected int getUserId() {
        return userId != null ? userId : UserHandle.myUserId();
    }

    @Implementation
    protected Context createContextAsUser(UserHandle user, int flags) {
        Context context = reflector(ContextImplReflector.class, realContext).createContextAsUser(user, flags);
        ((ShadowContextImpl) Shadow.extract(context)).setUserId(user.getIdentifier());
        return context;
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImplReflector {
        @Direct
        Context createContextAsUser(UserHandle user, int flags);
    }

    /**
     * The device starts an activity for a user in a task of its own from any context (it passes
     * FLAG_ACTIVITY_NEW_TASK itself); Robolectric's shadow checks for the flag as startActivity does.
     */
    @Implementation
    @Override
    protected void startActivityAsUser(Intent intent, Bundle options, UserHandle user) {
        super.startActivityAsUser(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options, user);
    }
}
