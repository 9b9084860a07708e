/*
 * Static helpers the game layer calls for device and app state: current time, pending offer id,
 * consent flag, connectivity, opening URLs and fixed build values. Most read from
 * AppActivity.instance, which must exist before they are called. One helper reads saved progress
 * from a ".Defaults.plist" file in the app's files directory and returns it as JSON. It does so
 * only when the file exists, has a slots dictionary and records the welcome bonus, and returns an
 * empty string otherwise.
 */
package com.evvelio.realvegas3;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class Utils {

    private static Log log = new Log("Utils");

    public static String getTimestamp() {
        // Milliseconds since the Unix epoch as a decimal string.
        return String.valueOf(System.currentTimeMillis());
    }

    public static String getOfferId() {
        log.method();
        // A missing offer id becomes "", so callers never receive null.
        return AppActivity.instance.offerId != null ? AppActivity.instance.offerId : "";
    }

    public static boolean getGDPREnabled() {
        log.method();
        return AppActivity.instance.gdprEnabled;
    }

    public static boolean getIsConnected() {
        log.method();
        ConnectivityManager connectivityManager =
                    (ConnectivityManager) AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Having no manager or no active network both count as offline.
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }

        // a connecting network counts as connected
        boolean isConnected = activeNetworkInfo.isConnectedOrConnecting();
        log.d("isConnected: " + isConnected);

        return isConnected;
    }

    private static File findDefaultsPlist() {
        // Only the top level of the files directory is scanned; listFiles returns null when the
        // directory cannot be listed, and then nothing is found.
        File[] files = AppActivity.instance.getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();

                log.d("file: " + name);

                // Exact, case-sensitive match on the dot-prefixed name.
                if (name.equals(".Defaults.plist")) {

                    return file;
                }
            }
        }

        return null;
    }

    // reads old local progress from the defaults plist as a json string
    public static String getOldLocalProgress() {
        log.method();

        try {
            // Each expected miss (no file, no slots, no welcome bonus) is thrown as a plain
            // Exception, lands in the last catch and ends with "".
            File file = findDefaultsPlist();
            if (file == null) {
                throw new Exception("file not found");
            }

            Map<String, Object> data = Plist.load(file);

            if (!data.containsKey("slots")) {
                throw new Exception("no slots key");
            }

            // slots must be a dictionary; any other type raises ClassCastException, which the
            // generic catch handles.
            Map slots = (Map) data.get("slots");

            boolean welcomeBonusAwarded = false;

            if (slots.containsKey("welcomeBonusAwarded")) {
                String welcomeBonusAwardedStr = (String) slots.get("welcomeBonusAwarded");
                // The flag is stored as the string "YES"; any other text, or a missing key, counts
                // as not awarded.
                welcomeBonusAwarded = welcomeBonusAwardedStr.equals("YES");
            }

            log.d("welcomeBonusAwarded: " + welcomeBonusAwarded);

            // skip if no welcome bonus obtained
            if (!welcomeBonusAwarded) {
                throw new Exception("welcomeBonusAwarded is false");
            }

            // Each field is copied only when present, so absent keys are left out of the JSON. A
            // stored type other than the Integer or Double cast raises ClassCastException and
            // abandons the whole read.
            JsonObject jsonObject = new JsonObject();

            if (slots.containsKey("credits")) {
                Integer credits = (Integer) slots.get("credits");
                log.d("credits: " + credits);
                jsonObject.addProperty("credits", credits);
            }

            if (slots.containsKey("xp")) {
                Integer xp = (Integer) slots.get("xp");
                log.d("xp: " + xp);
                jsonObject.addProperty("xp", xp);
            }

            if (slots.containsKey("vp")) {
                Integer vp = (Integer) slots.get("vp");
                log.d("vp: " + vp);
                jsonObject.addProperty("vp", vp);
            }

            if (slots.containsKey("firstLaunchTimestamp")) {
                Double firstLaunchTimestamp = (Double) slots.get("firstLaunchTimestamp");
                log.d("firstLaunchTimestamp: " + firstLaunchTimestamp);
                jsonObject.addProperty("firstLaunchTimestamp", firstLaunchTimestamp);
            }

            if (slots.containsKey("hourlyBonusTimestamp")) {
                Double hourlyBonusTimestamp = (Double) slots.get("hourlyBonusTimestamp");
                log.d("hourlyBonusTimestamp: " + hourlyBonusTimestamp);
                jsonObject.addProperty("hourlyBonusTimestamp", hourlyBonusTimestamp);
            }

            if (slots.containsKey("ratePopupResult")) {
                Integer ratePopupResult = (Integer) slots.get("ratePopupResult");
                log.d("ratePopupResult: " + ratePopupResult);
                jsonObject.addProperty("ratePopupResult", ratePopupResult);
            }

            if (slots.containsKey("totalPurchases")) {
                Integer totalPurchases = (Integer) slots.get("totalPurchases");
                log.d("totalPurchases: " + totalPurchases);
                jsonObject.addProperty("totalPurchases", totalPurchases);
            }

            if (slots.containsKey("totalPurchasePrice")) {
                Integer totalPurchasePrice = (Integer) slots.get("totalPurchasePrice");
                log.d("totalPurchasePrice: " + totalPurchasePrice);
                jsonObject.addProperty("totalPurchasePrice", totalPurchasePrice);
            }

            if (slots.containsKey("lastPurchasePrice")) {
                Integer lastPurchasePrice = (Integer) slots.get("lastPurchasePrice");
                log.d("lastPurchasePrice: " + lastPurchasePrice);
                jsonObject.addProperty("lastPurchasePrice", lastPurchasePrice);
            }

            if (slots.containsKey("lastPurchaseTimestamp")) {
                Double lastPurchaseTimestamp = (Double) slots.get("lastPurchaseTimestamp");
                log.d("lastPurchaseTimestamp: " + lastPurchaseTimestamp);
                jsonObject.addProperty("lastPurchaseTimestamp", lastPurchaseTimestamp);
            }

            if (slots.containsKey("totalSessions")) {
                Integer totalSessions = (Integer) slots.get("totalSessions");
                log.d("totalSessions: " + totalSessions);
                jsonObject.addProperty("totalSessions", totalSessions);
            }

            // Slots holding only credits 500 and xp 20 give {"credits":500,"xp":20}.
            return new Gson().toJson(jsonObject);

        }
        catch (XmlParseException e) {
            log.e("XmlParseException: " + e.toString());
        }
        catch (IOException e) {
            log.e("IOException: " + e.toString());
        }
        catch (Exception e) {
            log.d("Exception: " + e.toString());
        }

        return "";
    }

    public static void openUrl(String urlString) {
        log.method();
        log.d("urlString: " + urlString);

        // The URI goes to whichever activity handles ACTION_VIEW; with no handler, startActivity
        // throws ActivityNotFoundException to the caller.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        AppActivity.instance.startActivity(i);
    }

    /**
     * This and the next two methods return fixed values, so build flavor, debug flag and version
     * never vary at runtime.
     */
    public static String getBuildFlavor() {
        return "google";
    }

    public static boolean getIsDebug() {
        return false;
    }

    public static String getVersion() {
        return "3";
    }
}
