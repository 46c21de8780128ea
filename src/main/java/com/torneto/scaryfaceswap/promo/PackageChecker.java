package com.torneto.scaryfaceswap.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Asks the package manager which apps are installed, starts them, and opens their store pages.
 */
public final class PackageChecker
    {
    private static PackageChecker instance;

    private PackageChecker()
        {
        }

    public static synchronized PackageChecker getInstance(Context context)
        {
        if (instance == null)
            instance = new PackageChecker();
        return instance;
        }

    public static boolean isInstalled(String packageName, Context context)
        {
        try
            {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
            }
        catch (PackageManager.NameNotFoundException e)
            {
            return false;
            }
        }

    /**
     * Starts the first of the two packages that is installed, or opens the store page of the first
     * when neither is.
     */
    public void openApp(Activity activity, String packageName, String backupPackageName)
        {
        for (String name : new String[]{packageName, backupPackageName})
            {
            if (isInstalled(name, activity))
                {
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(name);
                if (launch != null)
                    {
                    activity.startActivity(launch);
                    return;
                    }
                }
            }
        openStorePage(activity, packageName);
        }

    /**
     * Opens the store page of whichever of the two packages is this app's own (the first when
     * neither is).
     */
    public void rateApp(Activity activity, String packageName, String backupPackageName)
        {
        openStorePage(activity, backupPackageName.equals(activity.getPackageName()) ? backupPackageName : packageName);
        }

    // The store app's market: link, or the web page when no app takes market: links
    private static void openStorePage(Activity activity, String packageName)
        {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (market.resolveActivity(activity.getPackageManager()) == null)
            market = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        activity.startActivity(market);
        }
    }   // *************************************************************************************
