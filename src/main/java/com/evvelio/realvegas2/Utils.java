/*
 * Static helpers that read state from the running AppActivity instance: offer id, GDPR flag,
 * network state, and an older saved progress file converted to JSON. The progress reader looks for
 * a property list in the app's files directory, checks its slots dictionary and the welcome bonus
 * flag, then copies known keys into a Gson object. Each method that reads AppActivity.instance
 * needs the activity to exist first, or it throws NullPointerException. Build flavor, version and
 * debug flag are fixed values.
 */
package com.evvelio.realvegas2;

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
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getOfferId() {
		log.method();
		// Returns an empty string rather than null when no offer id has been set.
		String result = "";
		if (AppActivity.instance.offerId != null)
			result = AppActivity.instance.offerId;
		return result;
	}

	public static boolean getGDPREnabled() {
		log.method();
		return AppActivity.instance.gdprEnabled;
	}

	public static boolean getIsConnected() {
		log.method();
		// False when the connectivity service or an active network is missing; a network that is
		// still connecting counts as connected.
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return isConnected;
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null)
			return isConnected;
		isConnected = networkInfo.isConnectedOrConnecting();
		log.d("isConnected: " + isConnected);
		return isConnected;
	}

	private static File findDefaultsPlist() {
		File defaultsPlist = null;
		// listFiles returns null on an I/O error, hence the guard; the first exact name match
		// wins, and subdirectories are not searched.
		File[] files = AppActivity.instance.getFilesDir().listFiles();
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				log.d("file: " + fileName);
				if (fileName.equals(".Defaults.plist")) {
					defaultsPlist = file;
					break;
				}
			}
		}
		return defaultsPlist;
	}

	public static String getOldLocalProgress() {
		log.method();
		// The empty string is the result on every failure path: no file, a parse error, no slots
		// key, the bonus not awarded, or a value of the wrong type.
		String oldLocalProgress = "";
		try {
			File file = findDefaultsPlist();
			if (file == null) {
				// Throwing into the catch-all below turns each early exit into a debug log line
				// and an empty result.
				throw new Exception("file not found");
			}

			Map<String, Object> data = Plist.load(file);
			if (!data.containsKey("slots")) {
				throw new Exception("no slots key");
			}

			// A slots value that is not a Map throws ClassCastException, which the generic catch
			// turns into an empty result.
			Map slots = (Map) data.get("slots");

			Boolean welcomeBonusAwarded = false;
			// The flag must be the string "YES"; any other string or a missing key leaves it
			// false, and a non-string value throws and yields an empty result.
			if (slots.containsKey("welcomeBonusAwarded") && ((String) slots.get("welcomeBonusAwarded")).equals("YES"))
				welcomeBonusAwarded = true;
			log.d("welcomeBonusAwarded: " + welcomeBonusAwarded);
			if (!welcomeBonusAwarded) {
				throw new Exception("welcomeBonusAwarded is false");
			}

			// Each key below is copied only when present; counts are read as Integer and
			// timestamps as Double, so one value of another type aborts the whole export with an
			// empty result.
			JsonObject jsonObject = new JsonObject();
			if (slots.containsKey("cash")) {
				Integer cash = (Integer) slots.get("cash");
				log.d("cash: " + cash);
				jsonObject.addProperty("cash", cash);
			}
			if (slots.containsKey("xp")) {
				Integer xp = (Integer) slots.get("xp");
				log.d("xp: " + xp);
				jsonObject.addProperty("xp", xp);
			}
			if (slots.containsKey("firstLaunchTimestamp")) {
				Double firstLaunchTimestamp = (Double) slots.get("firstLaunchTimestamp");
				log.d("firstLaunchTimestamp: " + firstLaunchTimestamp);
				jsonObject.addProperty("firstLaunchTimestamp", firstLaunchTimestamp);
			}
			if (slots.containsKey("dailyBonus")) {
				Integer dailyBonus = (Integer) slots.get("dailyBonus");
				log.d("dailyBonus: " + dailyBonus);
				jsonObject.addProperty("dailyBonus", dailyBonus);
			}
			if (slots.containsKey("dailyWheelTimestamp")) {
				Double dailyWheelTimestamp = (Double) slots.get("dailyWheelTimestamp");
				log.d("dailyWheelTimestamp: " + dailyWheelTimestamp);
				jsonObject.addProperty("dailyWheelTimestamp", dailyWheelTimestamp);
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

			Gson gson = new Gson();
			// Example: slots holding only cash 500 and xp 12 produce {"cash":500,"xp":12}.
			oldLocalProgress = gson.toJson(jsonObject);
		} catch (XmlParseException e) {
			log.e("XmlParseException: " + e.toString());
		} catch (IOException e) {
			log.e("IOException: " + e.toString());
		} catch (Exception e) {
			// Covers the deliberate throws above and cast failures, logged at debug level unlike
			// the two parse errors.
			log.d("Exception: " + e.toString());
		}
		return oldLocalProgress;
	}

	public static void openUrl(String urlString) {
		log.method();
		log.d("urlString: " + urlString);
		// Hands any URI to the system with ACTION_VIEW; if no app can handle it, startActivity
		// throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		AppActivity.instance.startActivity(intent);
	}

	public static String getBuildFlavor() {
		return "google";
	}

	public static String getVersion() {
		return "5";
	}

	public static boolean getIsDebug() {
		return false;
	}

}
