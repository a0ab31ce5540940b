/*
 * Checks a runtime permission for a Fragment or an AppCompatActivity; if it is missing, shows a
 * short toast and starts the system permission request. Before API level M it returns true without
 * checking.
 */
package com.selvetix.common;

import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class PermissionManager {

    /**
     * Returns false whenever a request was started, and the outcome then arrives through the
     * caller's onRequestPermissionsResult with requestCode. Any obj that is not a Fragment is cast
     * to AppCompatActivity, so other types throw ClassCastException. It checks whichever
     * permissionName is passed.
     */
    public  static boolean needStoragePermissionGranted(Object obj, String permissionName, int requestCode) {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            if( obj instanceof Fragment)
            {
                Fragment fragment = (Fragment)obj;
                // A Fragment is checked against its host activity from getActivity(), but the
                // request goes through the fragment itself.
                if (ActivityCompat.checkSelfPermission( fragment.getActivity(), permissionName
                        )
                        == PackageManager.PERMISSION_GRANTED) {

                    return true;
                } else {
                    Toast.makeText(fragment.getActivity(), "Need Permission", Toast.LENGTH_SHORT).show();
                    fragment.requestPermissions(new String[]{permissionName},
                            requestCode);
                    return false;
                }
            }
            else
            {
                AppCompatActivity activity = (AppCompatActivity)obj;
                if (ActivityCompat.checkSelfPermission( activity, permissionName
                )
                        == PackageManager.PERMISSION_GRANTED) {

                    return true;
                } else {
                    Toast.makeText( activity, "Need Permission", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(activity, new String[]{permissionName},
                            requestCode);
                    return false;
                }

            }

        }

        return true;
    }

}
