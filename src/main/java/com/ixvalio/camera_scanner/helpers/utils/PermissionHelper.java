package com.ixvalio.camera_scanner.helpers.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * Verifica qué permisos requeridos aún no se han concedido y los devuelve; el arreglo queda vacío si todos ya están concedidos.
     */
    public static String[] checkSelfPermissions(Activity activity, String[] permissions) {
        ArrayList<String> dangerousPermissions = new ArrayList<>();

        // Keeps the input order. An empty input gives an empty array.
        for (String permission : permissions)
            if (
                    ContextCompat.checkSelfPermission(activity, permission) !=
                            PackageManager.PERMISSION_GRANTED
            )
                dangerousPermissions.add(permission);

        return dangerousPermissions.toArray(new String[dangerousPermissions.size()]);
    }

    /**
     * Comprueba que todos los permisos solicitados fueron concedidos.
     */
    public static boolean checkAllGranted(String[] permissions,  int[] grantResults){
        // Fewer results than permissions means some were never answered, so this counts as not all
        // granted. Results beyond the permissions are ignored.
        if (permissions.length > grantResults.length)
            return false;

        for (int i = 0; i < permissions.length; i++)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                return false;

        return true;
    }
}
