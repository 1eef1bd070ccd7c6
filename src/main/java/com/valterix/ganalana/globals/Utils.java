/*
 * Static helpers used across the app: money formatting, converting "yyyy-MM-dd HH:mm:ss" GMT
 * timestamps to local values, MD5 and HMAC-SHA1 hashing, a JSON summary of device and user data,
 * and switching the shared server URLs. The URL methods overwrite static fields in Constants and
 * set flags on Singleton, so whichever of them ran last decides where later requests go. Every
 * time helper finds the local offset the same way as difGmtLocal: raw zone offset plus DST savings
 * when daylight time is in effect now.
 */
package com.valterix.ganalana.globals;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valterix.ganalana.Models.User;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * custom utilities
 *
 */
public class Utils {
	
	/**
	 * Pads or truncates a decimal string to two fractional digits and prefixes "$", e.g. "12.5"
	 * gives "$12.50", "12" gives "$12.00", and "12.345" gives "$12.34" (cut, not rounded).
	 */
	public static String formatCurrency(String x) {
		
		try {
			// A point followed by one digit gets a trailing zero.
			if (x.contains(".") && x.indexOf('.') == x.length()-2) {
				x = x + "0";
			}
			if (!x.contains(".")){
				x = x + ".00";
			}
			// Drops anything after the second fractional digit.
			if (x.indexOf('.') < x.length()-2) {
				x = x.substring(0, x.indexOf('.')+3);
			}
			
		}
		catch (Exception e) {
			// A null input fails at the first contains call and lands here, and the method then
			// returns "$null".
			e.printStackTrace();
		}
		
		
		return "$"+x;
	}
	
	/**
	 * Reads fixed character positions (year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16,
	 * second 17-19), so separator characters are never checked.
	 */
	public static Calendar string2cal(String _date) {
		// fields that could not be parsed default to 1
		int year = 1,month = 1,day=1;
		int hour=1, minute=1, second=1;
		
		
		// If parsing stops partway, fields already read keep their values and the rest stay 1; a
		// date-only string yields hour, minute and second of 1.
		try {
			year = Integer.parseInt(_date.substring(0,4));
			month = Integer.parseInt(_date.substring(5, 7));
			day = Integer.parseInt(_date.substring(8,10));
			
			hour= Integer.parseInt(_date.substring(11,13));
			minute = Integer.parseInt(_date.substring(14,16));
			second = Integer.parseInt(_date.substring(17,19));
		}
		catch (Exception e) { Log.d("DZMGetLifts","Exception caught converting date " + _date); }
		
		// GregorianCalendar months are zero-based, hence month-1; the calendar uses the device's
		// default zone.
		return new GregorianCalendar(year,month-1,day,hour,minute,second);
	}

	
	/**
	 * The formatter parses in the default zone, so the GMT wall time is read as local and then
	 * shifted by the offset; with an offset of -300 minutes, a time of 18:30:00 becomes "01:30
	 * PM". On a parse failure the input is returned unchanged.
	 */
	public static String getFormattedLocalTimeFromGMT(String _gmt) {
		String formattedLocalTime = _gmt;
		SimpleDateFormat dfGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat dfLocal = new SimpleDateFormat("hh:mm aa");
		
		try {
			Date tempDate = dfGmt.parse(_gmt);		
			
		     TimeZone tz = TimeZone.getDefault();
		     // Offset in minutes; DST is judged for the current moment, not for the parsed
		     // timestamp.
		     int dif = tz.getRawOffset()/60000;
		     if (tz.inDaylightTime(new Date())) dif += tz.getDSTSavings()/60000;
		      
		     GregorianCalendar myCal = new GregorianCalendar();
		     myCal.setTime(tempDate);
		     myCal.add(Calendar.MINUTE, dif);
		     
		     formattedLocalTime = dfLocal.format(myCal.getTime());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		return formattedLocalTime;
	}
	
	/**
	 * Same conversion for a bare "HH:mm" string; the parsed value falls on the epoch day, but only
	 * the time of day is formatted.
	 */
	public static String getFormattedLocalTimeFromGMTTime(String _gmt) {
		String formattedLocalTime = _gmt;
		SimpleDateFormat dfGmt = new SimpleDateFormat("HH:mm");
		SimpleDateFormat dfLocal = new SimpleDateFormat("hh:mm aa");
		
		try {
			Date tempDate = dfGmt.parse(_gmt);		
			
		     TimeZone tz = TimeZone.getDefault();
		     int dif = tz.getRawOffset()/60000;
		     if (tz.inDaylightTime(new Date())) dif += tz.getDSTSavings()/60000;
		      
		     GregorianCalendar myCal = new GregorianCalendar();
		     myCal.setTime(tempDate);
		     myCal.add(Calendar.MINUTE, dif);
		     
		     formattedLocalTime = dfLocal.format(myCal.getTime());
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
		return formattedLocalTime;
	}
	
	/**
	 * Returns "Hoy" for today, "Mañana" for tomorrow, a short date for another day of the same
	 * month and year, and "" for any other case or a parse failure.
	 */
	public static String daysApart(String _gmtDate) {
		String whenWillItBe = "";
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date myDate = sdf.parse(_gmtDate);
			// Target and current time get the same offset shift, so the day comparison below is
			// made on local wall-clock values.
			Date dDateLocal = new Date(myDate.getTime() +(Utils.difGmtLocal()*60000L));
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			// Rebuilds the current GMT time as a string in the same pattern so the same formatter
			// parses it, keeping both values in one frame.
			String currentDate = Integer.toString(cal.get(Calendar.YEAR)) + "-";
			currentDate+= (cal.get(Calendar.MONTH)+1<10?"0":"")+Integer.toString(cal.get(Calendar.MONTH)+1) + "-";
			currentDate+=(cal.get(Calendar.DAY_OF_MONTH)<10?"0":"")+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + " ";
			currentDate+=(cal.get(Calendar.HOUR_OF_DAY)<10?"0":"")+Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":";
			currentDate+=(cal.get(Calendar.MINUTE)<10?"0":"")+Integer.toString(cal.get(Calendar.MINUTE)) + ":";
			currentDate+=(cal.get(Calendar.SECOND)<10?"0":"")+Integer.toString(cal.get(Calendar.SECOND));
			
			Date dDateGmtCurrent = sdf.parse(currentDate);
			Date dDateLocalCurrent = new Date(dDateGmtCurrent.getTime() +(Utils.difGmtLocal()*60000L));
			
			if (dDateLocal.getYear()==dDateLocalCurrent.getYear() && dDateLocal.getMonth() == dDateLocalCurrent.getMonth() && dDateLocal.getDate() == dDateLocalCurrent.getDate())
				whenWillItBe = "Hoy";
			if (dDateLocal.getYear()==dDateLocalCurrent.getYear() && dDateLocal.getMonth() == dDateLocalCurrent.getMonth() && dDateLocal.getDate() == dDateLocalCurrent.getDate()+1)
				whenWillItBe = "Mañana";
			if (dDateLocal.getYear()==dDateLocalCurrent.getYear() && dDateLocal.getMonth() == dDateLocalCurrent.getMonth() && dDateLocal.getDate() != dDateLocalCurrent.getDate() && dDateLocal.getDate() != dDateLocalCurrent.getDate()+1) {
					if (Locale.getDefault().getCountry().toLowerCase().equals("us")) {
						// US locale gives month/day/yy, others day/month/yy, taken from characters
						// of the original GMT string.
						whenWillItBe = _gmtDate.substring(5,7)+"/"+_gmtDate.substring(8,10)+"/"+_gmtDate.substring(2,4);
					}
					else
					{
						whenWillItBe = _gmtDate.substring(8,10)+"/"+_gmtDate.substring(5,7)+"/"+_gmtDate.substring(2,4);
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return whenWillItBe;
	}
	
	/**
	 * Returns seconds from now until the GMT timestamp, negative when it is past, or 0 if parsing
	 * fails.
	 */
	public static int secondsApart(String _gmtDate) {
		int dif = 0;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date myDate = sdf.parse(_gmtDate);
			Date dDateLocal = new Date(myDate.getTime() +(Utils.difGmtLocal()*60000L));
			
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			
			String currentDate = Integer.toString(cal.get(Calendar.YEAR)) + "-";
			currentDate+= (cal.get(Calendar.MONTH)+1<10?"0":"")+Integer.toString(cal.get(Calendar.MONTH)+1) + "-";
			currentDate+=(cal.get(Calendar.DAY_OF_MONTH)<10?"0":"")+Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + " ";
			currentDate+=(cal.get(Calendar.HOUR_OF_DAY)<10?"0":"")+Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":";
			currentDate+=(cal.get(Calendar.MINUTE)<10?"0":"")+Integer.toString(cal.get(Calendar.MINUTE)) + ":";
			currentDate+=(cal.get(Calendar.SECOND)<10?"0":"")+Integer.toString(cal.get(Calendar.SECOND));
			
			Date dDateGmtCurrent = sdf.parse(currentDate);
			Date dDateLocalCurrent = new Date(dDateGmtCurrent.getTime() +(Utils.difGmtLocal()*60000L));
			
			
			
			if (dDateLocalCurrent.getHours()>dDateLocal.getHours()) dif = (24-dDateLocal.getHours())+dDateLocalCurrent.getHours(); else
				if (dDateLocalCurrent.getHours()<dDateLocal.getHours()) dif = (24-dDateLocalCurrent.getHours())+dDateLocal.getHours();
			
			if (dDateLocalCurrent.getMinutes()>dDateLocal.getMinutes()) dif+= (60-dDateLocal.getMinutes())+dDateLocalCurrent.getMinutes(); else
				if (dDateLocalCurrent.getMinutes()!=dDateLocal.getMinutes()) dif += (60-dDateLocalCurrent.getMinutes())+dDateLocal.getMinutes();
			
			if (dDateLocalCurrent.getSeconds()>dDateLocal.getSeconds()) dif+= (60-dDateLocal.getSeconds())+dDateLocalCurrent.getSeconds(); else
				if (dDateLocalCurrent.getSeconds()!=dDateLocal.getSeconds()) dif += (60-dDateLocalCurrent.getSeconds())+dDateLocal.getSeconds();
			
			
			
			// Only this difference is returned; since both values carry the same offset it
			// cancels, e.g. a target 90 seconds ahead gives 90.
			dif = (int)((dDateLocal.getTime()-dDateLocalCurrent.getTime())/1000L);

			return dif;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dif;
	}
	
	/**
	 * Minutes east of GMT, including DST savings when in effect; a UTC+1 zone in summer time
	 * returns 120.
	 */
	public static int difGmtLocal() {
		TimeZone tz = TimeZone.getDefault();
        int dif = tz.getRawOffset()/60000;
        if (tz.inDaylightTime(new Date())) dif += tz.getDSTSavings()/60000;
        return dif;
	}
	
	/**
	 * Fixed value; getAdditionalData reports it as ver_code and as "Beta." plus the number.
	 */
	public static int getVersionCode() {
		
		int versionCode = 103;
		
		return versionCode;
	}

	/**
	 * MD5 of the string's bytes in the platform default charset as 32 lowercase hex characters;
	 * returns null if MD5 is unavailable.
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	    	MessageDigest digest;
	    	
	        digest = MessageDigest.getInstance("MD5");
	        
	        digest.update(s.getBytes());
	        // BigInteger drops leading zero digits, so the loop below left-pads back to 32.
	        String hash = new BigInteger(1, digest.digest()).toString(16);
	        while (hash.length()<32)
	        	hash = "0"+hash;
	        return hash; 
	    } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Builds a JSON string of device, app version, user country and timezone, and the current
	 * server URLs.
	 */
	public static String getAdditionalData() {
		
		final JSONObject jObject = new JSONObject();
		
		String additionalData = "";
		
		try {
			jObject.put("android_version", Build.VERSION.SDK_INT);
			jObject.put("ver_code", getVersionCode());
			jObject.put("verName", "Beta."+getVersionCode());
			jObject.put("country", User.getInstance().country);
			jObject.put("timezone", User.getInstance().timezone);
			jObject.put("deviceModel", Build.MODEL);
			jObject.put("deviceManufacturer", Build.MANUFACTURER);
			jObject.put("BASE_URL", Constants.BASE_URL);
			jObject.put("WS_URL", Constants.WS_URL);
			
			additionalData = jObject.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
			additionalData = "";
		}
		
		// mode is added in its own block; if the first block failed partway, this still returns
		// JSON with the fields put before the failure plus mode.
		try {
			jObject.put("mode", Singleton.getInstance().mode);
			additionalData = jObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return additionalData;
	}
	
	public static void formMasterURL() {
		// Master server, with the websocket on port 3000.
		Constants.BASE_URL = "http://" + Constants.SERVER_MASTER + "/";
		Constants.WS_URL = "ws://" + Constants.SERVER_MASTER + ":3000/";
	}
	
	public static void formMasterURLFromBackup() {
		Constants.BASE_URL = "http://" + Constants.SERVER_MASTER_BKP + "/";
		Constants.WS_URL = "ws://" + Constants.SERVER_MASTER_BKP + ":3000/";
	}
	
	/**
	 * Sets the alternative flag and picks a random slave server; with an empty list it falls back
	 * to the master URLs while the flag stays true.
	 */
	public static void formAlternativeURL() {
		Singleton.getInstance().alternativeUrlInUse = true;
		
		if (Constants.SERVER_SLAVE.length>0) {
			Random r = new Random();
			int serverIndex = r.nextInt(Constants.SERVER_SLAVE.length);
			
			Constants.BASE_URL = "http://" + Constants.SERVER_SLAVE[serverIndex] + "/";
			Constants.WS_URL = "ws://" + Constants.SERVER_SLAVE[serverIndex] + ":3000/";
		}
		else
			formMasterURL();
	}
	
	public static void formAlternativeURL_v2(JSONArray servers) {
		Singleton.getInstance().alternativeUrlInUse = true;
		
		// Replaces the slave list with the given array; an entry that cannot be read as a string
		// stays null.
		Constants.SERVER_SLAVE = new String[servers.length()];
		
		for (int i=0; i<servers.length(); i++) {
			try {
				Constants.SERVER_SLAVE[i] = servers.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		
		if (Constants.SERVER_SLAVE.length>0) {
			Random r = new Random();
			int serverIndex = r.nextInt(Constants.SERVER_SLAVE.length);
			
			Constants.BASE_URL = "http://" + Constants.SERVER_SLAVE[serverIndex] + "/";
			Constants.WS_URL = "ws://" + Constants.SERVER_SLAVE[serverIndex] + ":3000/";
		}
		else
			formMasterURL();
	}
	
	/**
	 * Same URLs as formMasterURL, plus the backToMasterUrl flag on Singleton.
	 */
	public static void backToMasterUrl() {
		
		Constants.BASE_URL = "http://" + Constants.SERVER_MASTER + "/";
		Constants.WS_URL = "ws://" + Constants.SERVER_MASTER + ":3000/";
		
		Singleton.getInstance().backToMasterUrl = true;
	}
	
	/**
	 * User name plus the last two characters of facebook_id, with all spaces removed, e.g. name "A
	 * B" and an id ending in "47" give "AB47". A null id or one shorter than two characters is
	 * caught and gives "".
	 */
	public static String getRefCode() {
		String refCode = "";
		
		try {
			final int lengthId = User.getInstance().facebook_id.length();
			refCode = (User.getInstance().name+User.getInstance().facebook_id.substring(lengthId-2)).replaceAll(" ", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return refCode;
	}
	
	public static boolean isNumeric(String str) {
		// Optional minus, digits, and an optional fraction with at least one digit: "-3.5"
		// matches, "3." and ".5" do not; a null input throws.
		boolean isValid = str.matches("-?\\d+(\\.\\d+)?");
		return isValid;
	}
	
	/**
	 * HMAC-SHA1 of s keyed by secret, both as UTF-8, returned as URL-safe Base64; the 20-byte MAC
	 * gives 28 characters with one "=", so 27 remain.
	 */
	public static String hashMe(String s, String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		String algorithm = "HmacSHA1";
		String retString = "";
		SecretKeySpec key = new SecretKeySpec((secret).getBytes("UTF-8"), algorithm);
		Mac mac = Mac.getInstance(algorithm);
		mac.init(key);

		byte[] bytes = mac.doFinal(s.getBytes("UTF-8"));
		// Base64.DEFAULT pads and appends a newline, which the replacements below strip.
		byte[] bytesB64e = Base64.encode(bytes, Base64.DEFAULT);

		retString = new String(bytesB64e);

		// URL-safe Base64 without padding or line breaks
		retString = retString.replace("+", "-");
		retString = retString.replace("/", "_");
		retString = retString.replace("=", "");
		retString = retString.replace("\n", "");

		return retString;
	}

	private static final char[] hexArray = "0123456789abcdef".toCharArray();

	/**
	 * Two lowercase hex characters per byte; masking with 0xFF turns the signed byte into 0..255,
	 * so byte -1 gives "ff".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	
	/**
	 * Creates new RelativeLayout params from the source's width and height; if the source is
	 * RelativeLayout params, each rule index k is copied with its value so alignment rules carry
	 * over.
	 */
	public static RelativeLayout.LayoutParams copyLayout(ViewGroup.LayoutParams lp2) {
	    RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lp2);
	    if (lp2 instanceof RelativeLayout.LayoutParams) {
	        int[] rules2 = ((RelativeLayout.LayoutParams) lp2).getRules();
	        for (int k=0; k<rules2.length; k++)
	            lp1.addRule(k, rules2[k]);
	    }
	    return lp1;
	}
	
	
}
