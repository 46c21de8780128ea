/*
 * Shows a rotating set of image buttons that promote other apps not installed on the device. init
 * stores the button view ids and a PackageChecker. showPromoApps then reads a saved start index
 * and timestamp from SharedPreferences and advances the index when more than two minutes have
 * passed. It marks each entry installed or not, and fills the buttons in order from that index
 * with uninstalled apps only. Each button opens the app's primary or backup package through the
 * PackageChecker, and all state lives in static fields.
 */
package com.torneto.scaryfaceswap.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public final class PromoRotation
    {
    /**
     * Fixed rotation order; because the entries are shared static objects, every showPromoApps
     * call rewrites their install flag and view id.
     */
    public static final AppEntry[] appEntries =
        {
        new AppEntry(11), //lizard
        new AppEntry(12), //butterfly
        new AppEntry(0), //mouse
        new AppEntry(6), //fire
        new AppEntry(4), //spider
        new AppEntry(1), //snake
        new AppEntry(10), //bug
        new AppEntry(18), //crack
        new AppEntry(15), //ladybug
        new AppEntry(3), //ants
        new AppEntry(22) //electric thunder
        };
    /**
     * Button view ids in screen order; their count caps how many apps show at once.
     */
    static int[] viewIds;
    static PackageChecker packageChecker;
    /**
     * Rebuilt on each showPromoApps call with only the entries that received a button.
     */
    static ArrayList<AppEntry> visibleEntries;

    /**
     * Must run before showPromoApps, which reads viewIds and packageChecker.
     */
    public static void init(Context context, int[] viewIds)
        {
        PromoRotation.viewIds = viewIds;
        packageChecker = PackageChecker.getInstance(context);
        }

    public static void showPromoApps(final Activity activity)
        {
        //получаем сохраненное значение времени ротации

        long oldTime = activity.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE)
                            .getLong("addghosttophoto.othergamesrotationtime", Long.MIN_VALUE);

        // Long.MIN_VALUE marks a missing timestamp; the first call stores the current time, so
        // that call never rotates.
        if (oldTime == Long.MIN_VALUE)
            {
            oldTime = System.currentTimeMillis();
            saveRotationTime(activity);
            }

        //получаем текущий индекс ротации

        int rotationIndex = activity.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE)
                                    .getInt("addghosttophoto.othergamesrotationindex", 0);

        //проверяем прошло ли с момента последней ротации нужное количество времени (2 минуты), сдвигаем индекс ротации для нового запуска
        if (System.currentTimeMillis() - oldTime > 120000)
            {
            // The step is one less than the button count, so when no entry is skipped as
            // installed, the next set starts at the previous set's last app. With 4 buttons and 11
            // entries, index 0 becomes 3, while 9 would become 12, which is past the last index 10
            // and resets to 0.
            rotationIndex += (viewIds.length - 1);
            if (rotationIndex > appEntries.length - 1)
                rotationIndex = 0;

            //сохранаем новый текущий индекс ротации
            SharedPreferences.Editor editor = activity.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE).edit();
            editor.putInt("addghosttophoto.othergamesrotationindex", rotationIndex);
            editor.commit();

            //сохранаем время новой ротации
            saveRotationTime(activity);
            }

        //проверяем список приложений на наличие каждого из production и backup пакета, сохраняем результаты
        for (int i = 0; i < appEntries.length; i++)
            {
            // Checks the primary package first and tries the backup one only when the primary is
            // absent; finding either marks the entry installed.
            appEntries[i].installed = PackageChecker.isInstalled(getPackageForCode(appEntries[i].appCode), activity);
            if (!appEntries[i].installed)
                {
                appEntries[i].installed = PackageChecker.isInstalled(getBackupPackageForCode(appEntries[i].appCode), activity);
                }
            }

        //формируем список приложений для показа
        visibleEntries = new ArrayList<>();

        //скрываем все кнопки
        for (int i = 0; i < viewIds.length; i++)
            {
            // Every button starts hidden, so slots left unfilled, e.g. when fewer uninstalled apps
            // remain than buttons, stay invisible.
            ImageView btn = activity.findViewById(viewIds[i]);
            btn.setVisibility(View.INVISIBLE);
            }

        //выбираем картинки и вешаем события только для кнопок, количество которых поместится на экране и по индексу начиная с rotationIndex
        int buttonIndex = 0;

        // Visits each entry at most once, wrapping from the last index to 0, and stops early once
        // every button slot is used. Example: with start 9, 11 entries, 4 buttons and nothing
        // installed, entries 9, 10, 0 and 1 are shown.
        for (int i = 0; i < appEntries.length && buttonIndex < viewIds.length; i++)
            {
            // Resets to 0 after the last entry, so the scan continues from the front of the list.
            if (rotationIndex > appEntries.length - 1)
                rotationIndex = 0;
            final AppEntry entry = appEntries[rotationIndex];
            // Installed apps are skipped without using up a button slot.
            if (!entry.installed)
                {
                final ImageView btn = activity.findViewById(viewIds[buttonIndex]);
                if (btn != null)
                    {
                    visibleEntries.add(entry);
                    //присваиваем картинку
                    String uri = "apps_" + entry.appCode;
                    // The drawable is found by the name "apps_" plus the code, e.g. code 12 gives
                    // apps_12; getIdentifier returns 0 when no such drawable exists.
                    int imageResource = activity.getResources().getIdentifier(uri, "drawable", activity.getPackageName());
                    btn.setImageResource(imageResource);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                            {
                            // The final entry is captured, so each button opens the app it was
                            // bound to during this call.
                            packageChecker.openApp(activity, getPackageForCode(entry.appCode), getBackupPackageForCode(entry.appCode));
                            }
                    });
                    //присваиваем id кнопки
                    entry.viewId = viewIds[buttonIndex];
                    }
                // buttonIndex advances even when the button is missing, so that slot stays empty and
                // the next app does not take it.
                buttonIndex++;
                }
            // Advances for skipped installed entries too, so the scan keeps moving through the
            // list.
            rotationIndex++;
            }
        }

    /**
     * Stores the current time as the start of the rotation period, which showPromoApps checks
     * against a 120000 ms window.
     */
    public static void saveRotationTime(Context context)
        {
        SharedPreferences.Editor editor = context.getSharedPreferences("addghosttophoto.shared.name", Context.MODE_PRIVATE).edit();
        editor.putLong("addghosttophoto.othergamesrotationtime", System.currentTimeMillis());
        editor.commit();
        }

    /**
     * @param appCode - код приложения являющийся также idпосфиксом, присваиваемым картинкам
     * @return имя пакета приложения
     */
    public static final String getPackageForCode(int appCode)
        {
        // Codes not listed fall to default and return the literal four-character string "null",
        // not a null reference.
        switch (appCode)
            {
            case 0:
                return "com.torneto.mouseonscreen";
            case 1:
                return "com.torneto.snakeonscreen";
            case 3:
                return "com.torneto.antsonscreen";
            case 4:
                return "com.torneto.spiderinphone";
            case 5:
                return "com.usefullapps.megazoomcamera";
            case 6:
                return "com.torneto.firephonescreen";
            case 7:
                return "com.jut4fun.geckoinphone";
            case 8:
                return "com.torneto.virtualcola";
            case 9:
                return "com.torneto.simplevoicechanger";
            case 10:
                return "com.torneto.buginphone";
            case 11:
                return "com.torneto.lizardinphone";
            case 12:
                return "com.torneto.butterflyinphone";
            case 13:
                return "com.torneto.earthworminphone";
            case 14:
                return "com.torneto.frogwalkingonscreen";
            case 15:
                return "com.torneto.ladybuginphone";
            case 16:
                return "com.torneto.snailinphone";
            case 17:
                return "com.torneto.flyinphone";
            case 18:
                return "com.torneto.crackscreen";
            case 19:
                return "com.torneto.addghost";
            case 200:
                return "com.just4funmobile.bunnyinphone";
            case 201:
                return "com.just4funmobile.catwalksinphone";
            case 202:
                return "com.torneto.fishinphone";
            case 203:
                return "com.just4funmobile.crocodileinphone";
            case 22:
                return "com.torneto.electricthunderscreen";
            case 26:
                return "com.torneto.ufoinphoto";
            default:
                return "null";
            }
        }

    public static final String getBackupPackageForCode(int appCode)
        {
        // Backup names for the same codes; for some codes, e.g. 1 and 3, the backup equals the
        // primary name, so the fallback check repeats the same lookup.
        switch (appCode)
            {
            case 0:
                return "com.sam.mouseonscreen";
            case 1:
                return "com.torneto.snakeonscreen";
            case 3:
                return "com.torneto.antsonscreen";
            case 4:
                return "com.sam.spiderinphone";
            case 5:
                return "com.sam.megazoomcamera";
            case 6:
                return "com.sam.firephonescreen";
            case 7:
                return "com.jut4fun.geckoinphone";
            case 8:
                return "com.sam.virtualcola";
            case 9:
                return "com.sam.simplevoicechanger";
            case 10:
                return "com.sam.buginphone";
            case 11:
                return "com.sam.lizardinphone";
            case 12:
                return "com.torneto.butterflyinphone";
            case 13:
                return "com.torneto.earthworminphone";
            case 14:
                return "com.torneto.frogwalkingonscreen";
            case 15:
                return "com.torneto.ladybuginphone";
            case 16:
                return "com.torneto.snailinphone";
            case 17:
                return "com.sam.flyinphone";
            case 18:
                return "com.sam.crackscreen";
            case 19:
                return "com.sam.addghost";
            case 200:
                return "com.just4funmobile.bunnyinphone";
            case 201:
                return "com.just4funmobile.catwalksinphone";
            case 202:
                return "com.torneto.fishinphone";
            case 203:
                return "com.just4funmobile.crocodileinphone";
            case 22:
                return "com.sam.electricthunderscreen";
            case 26:
                return "com.sam.ufoinphoto";
            default:
                return "null";
            }
        }

    }   // *************************************************************************************
