/*
 * Checks the app's own signing certificate and ends the current process when its hash code is not
 * one of three accepted values. getSignatureStatus returns "Y" on a match and "B" otherwise.
 * checkSignature kills the process on any status other than "Y".
 */
package syrelix.shipcombat;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureCheck
{
    public static void killApp()
    {
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    public static String getSignatureStatus()
    {
        String sigChk = "B";
        Signature[] signature = {};

        try
        {
            signature = MyApp.getInstance().getPackageManager().getPackageInfo
                    (
                        MyApp.getInstance().getPackageName(),
                        PackageManager.GET_SIGNATURES
                    )
                    .signatures;
        }
        catch (PackageManager.NameNotFoundException e) {}

        // accept only known signing certificates
        if ( signature[0].hashCode() == 1626512247 ||
             signature[0].hashCode() == 1127808326 ||
             signature[0].hashCode() == -1505979788 )
        { sigChk = "Y"; }

        return sigChk;
    }


    public static void checkSignature()
    {
        try
        {
            // Any exception thrown while checking is caught here without killing the process.
            if ( !getSignatureStatus().equalsIgnoreCase("Y") )
            {
                killApp();
            }
        }
        catch (Exception e){}
    }
}
