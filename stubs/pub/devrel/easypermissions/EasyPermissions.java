// Stand-in for pub.devrel.easypermissions.EasyPermissions (served by no registry): only the members
// the project calls, doing their work in a small way. The rationale is not shown: the framework's
// request dialog is asked for at once.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class EasyPermissions
{
    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback
    {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms)
    {
        for (String perm : perms)
        {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms)
    {
        // Unlike the library, which skips the dialog and reports every permission as granted when
        // all already are, this always asks the framework.
        ActivityCompat.requestPermissions(host, perms, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers)
    {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted.add(permissions[i]);
            else
                denied.add(permissions[i]);
        }

        for (Object receiver : receivers)
        {
            if (receiver instanceof PermissionCallbacks)
            {
                if (!granted.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
        }
    }

    public static boolean permissionPermanentlyDenied(Activity host, String deniedPermission)
    {
        return !ActivityCompat.shouldShowRequestPermissionRationale(host, deniedPermission);
    }
}
