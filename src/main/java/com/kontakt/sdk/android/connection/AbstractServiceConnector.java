/*
 * Base for service connectors that holds an application context and a permission list, and lets
 * subclasses check that each permission is granted. disconnect clears the context, so
 * checkPermissions works only between construction and disconnect.
 */
package com.kontakt.sdk.android.connection;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.kontakt.sdk.android.util.Logger;
import com.kontakt.sdk.core.common.Preconditions;

public abstract class AbstractServiceConnector implements ServiceConnector {

    protected Context context;

    private final String[] permissions;

    protected AbstractServiceConnector(Context applicationContext, String[] permissions){
        Preconditions.checkState(applicationContext != null, "Applied context instance is null");
        Preconditions.checkState(permissions != null, "Applied backing Service class is null");

        // Keeps the application context of the passed context, not the passed context itself.
        this.context = applicationContext.getApplicationContext();
        this.permissions = permissions;
    }

    @Override
    public void disconnect() {
        context = null;
        Logger.d(getClass().getSimpleName(), " disconnected.");
    }

    @TargetApi(15)
    protected void checkPermissions(){
        try {
            // Stops at the first permission that is not granted; an empty array passes.
            for (String permission : permissions) {
                if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    throw new RemoteException(String.format("Permission %s is not granted", permission));
                }
            }
        } catch (Throwable throwable){
            // Rethrows the checked RemoteException without declaring it
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
