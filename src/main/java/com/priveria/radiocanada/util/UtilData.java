/*
 * Static helpers shared by the app. They map screen density to a resource bucket name, check
 * connectivity, and parse JSON API replies into station lists, a last-update date or a country
 * code. Each parser returns a fallback (an empty list, a 1900 date, null or the api_pais string)
 * when the input is missing or malformed, and reports problems through sendErrorEmail.
 * sendErrorEmail prefixes device and version details and sends them with an HTTP PUT via
 * HttpRequestOk. getCountry chains an HTTP request, jsonToCountryCode and SharedPreference to
 * store the country code. The remaining helpers cover package metadata, Base64 conversion,
 * null-safe string comparison and theme colours.
 */
package com.priveria.radiocanada.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.priveria.radiocanada.R;
import com.priveria.radiocanada.httprequest.HttpRequestOk;
import com.priveria.radiocanada.sharedpreferences.SharedPreference;
import com.priveria.radiocanada.stations.Station;
import com.priveria.radiocanada.stations.StationFav;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Clase de utilidades, se realizan operaciones
 * de uso común en varias partes del sistema,
* para evitar la duplicidad de código */
public class UtilData{
    /**
     * JSON keys read by the parsers below; TAG_CODE is the numeric status that must be 200, while
     * TAG_STATUS is the text status used only by the country-code reply.
     */
    private static final String TAG_STATUS = "status";
    private static final String TAG_DATA = "data";
    private static final String TAG_COUNTRYCODE = "countryCode";
    private static final String TAG_CODE = "code";
    private static final String TAG_LAST_UPDATE = "last_update";
    private static final String TAG_IMAGEN = "imagen";
    private static final String TAG_URL = "url";
    private static final String TAG_NAME = "nombre";
    private static final String TAG_ID = "id";
    private static final String TAG_GEOBL = "geoblocked";
    private static final String TAG_ID_FAV = "idEmiFavorita";
    private static final String TAG_NUM_FAV = "favorita";

    private static final String LOG_TAG = "Utildata.class";
    private static SSLContext sslContext;

    /**
     * Branches are tested from highest to lowest, so the first matching threshold wins; for
     * example, density 2.75 fails the 3.5 test and passes the 2.6 test, giving "xxhdpi". Values
     * below 1.0, such as 0.75, fall through to "ldpi". Each branch also logs the chosen bucket at
     * warning level.
     */
    public static String getDensity(Context context) {
        String resolution;
        double density = context.getResources().getDisplayMetrics().density;

        if (density >= 3.5) {
            resolution = "xxxhdpi";
            Log.w("imágenes", "xxxhdpi");
        }
        else if (density >= 2.6 && density < 3.5) {
            resolution = "xxhdpi";
            Log.w("imágenes", "xxhdpi");
        }
        else if (density >= 2.0 && density < 2.6) {
            resolution = "xhdpi";
            Log.w("imágenes", "xhdpi");
        }
        else if (density >= 1.5 && density < 2.0) {
            resolution = "hdpi";
            Log.w("imágenes", "hdpi");
        }
        else if(density >= 1.0 && density < 1.5){
            resolution = "mdpi";
            Log.w("imágenes", "mdpi");
        }else {
            resolution = "ldpi";
            Log.w("imágenes", "ldpi");
        }
        return resolution;
    }

    /**
     * Returns true as soon as any network reported by the ConnectivityManager is in the CONNECTED
     * state. It returns false when the service or the network array is null, or when no entry is
     * connected.
     */
    public static boolean isConnectingToInternet(Context context){
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * A null input yields an empty list without logging. A code other than 200, any missing
     * required key (id, nombre, url, imagen, geoblocked), or a non-integer id or geoblocked value
     * throws or branches to an empty list, discarding every station parsed so far. Each of these
     * failures is logged and reported through sendErrorEmail.
     */
    public static ArrayList<Station> jsonToStationList(String result,Context context) {
        JSONArray  data = null;
        String  imagen = null;
        String url, nombre;
        if (result == null) {
            return new ArrayList<Station>();
        }
        try {
            JSONObject jsonObj = new JSONObject(result);
            int  status = jsonObj.getInt(TAG_CODE);
            ArrayList<Station> stationList = new ArrayList<Station>();
            if (status == 200) {
                // Getting JSON Array node
                data = jsonObj.getJSONArray(TAG_DATA);

                for (int i = 0; i < data.length(); i++) {
                    JSONObject estacion = data.getJSONObject(i);

                    int id = estacion.getInt(TAG_ID);
                    // Text is encoded to UTF-8 bytes and decoded back with the platform default
                    // charset; getBytes("UTF-8") is what declares the UnsupportedEncodingException
                    // caught below.
                    nombre = new String(estacion.getString(TAG_NAME).getBytes("UTF-8"));
                    url = new String (estacion.getString(TAG_URL).getBytes("UTF-8"));
                    imagen = new String (estacion.getString(TAG_IMAGEN).getBytes("UTF-8"));

                    // The fourth constructor argument is always passed as null here.
                    Station st = new Station( id, nombre, url, null, imagen );

                    // isNull is true both for an absent key and for a JSON null, so these optional
                    // fields end up null in either case instead of throwing.
                    st.setUrl2(estacion.isNull("url2") ? null: estacion.getString("url2"));
                    st.setUrl3(estacion.isNull("url3") ? null: estacion.getString("url3"));
                    st.setCiudad(estacion.isNull("ciudad") ? null: estacion.getString("ciudad"));
                    st.setFrecuencia(estacion.isNull("frecuencia") ? null: estacion.getString("frecuencia"));
                    st.setGeoblocked(estacion.getInt(TAG_GEOBL));

                    stationList.add(st);

                }
                return stationList;
            }else{
                Log.w(LOG_TAG, "UtilData.jsonToStationList.Invalid code in json" + String.valueOf(status));
                sendErrorEmail(context, "UtilData.jsonToStationList.Invalid code in json", String.valueOf(status));
                return new ArrayList<Station>();
            }

        } catch (JSONException e) {
            Log.w(LOG_TAG, "UtilData.jsonToStationList.JSONException.Exception:"+ e.getMessage() +".Data:" + result);
            sendErrorEmail(context,"UtilData.jsonToStationList.JSONException.Exception:", e.getMessage() + ".Data:" + result);
            return new ArrayList<Station>();
        } catch (UnsupportedEncodingException e) {
            Log.w(LOG_TAG, "UtilData.jsonToStationList.UnsupportedEncodingException" + e.getMessage());
            sendErrorEmail(context,"UtilData.jsonToStationList.UnsupportedEncodingException" , e.getMessage());
            return new ArrayList<Station>();
        }

    }

    /**
     * Mirrors jsonToStationList, but reads the favourite id (idEmiFavorita) and the favourite
     * count (favorita) instead of the station id, and reads none of the optional fields. Any
     * failure returns an empty list for the whole reply.
     */
    public static ArrayList<StationFav> jsonToStationFavList(String result,Context context) {
        JSONArray  data = null;
        String  imagen = null;
        String url, nombre;
        int idFav, numFav;

        if (result == null) {
            return new ArrayList<StationFav>();
        }
        try {
            JSONObject jsonObj = new JSONObject(result);
            int  status = jsonObj.getInt(TAG_CODE);
            ArrayList<StationFav> stationFavList = new ArrayList<StationFav>();
            if (status == 200) {
                // Getting JSON Array node
                data = jsonObj.getJSONArray(TAG_DATA);

                for (int i = 0; i < data.length(); i++) {
                    JSONObject estacion = data.getJSONObject(i);

                    idFav = estacion.getInt(TAG_ID_FAV);
                    nombre = new String (estacion.getString(TAG_NAME).getBytes("UTF-8"));
                    url = new String (estacion.getString(TAG_URL).getBytes("UTF-8"));
                    imagen = new String (estacion.getString(TAG_IMAGEN).getBytes("UTF-8"));
                    numFav = estacion.getInt(TAG_NUM_FAV);

                    StationFav st = new StationFav(idFav, nombre, url, null, imagen, numFav);
                    stationFavList.add(st);

                }
                return stationFavList;
            }else{
                Log.w(LOG_TAG, "UtilData.jsonToStationList.Invalid code in json" + String.valueOf(status));
                sendErrorEmail(context,"UtilData.jsonToStationList.Invalid code in json", String.valueOf(status));
                return new ArrayList<StationFav>();
            }

        } catch (JSONException e) {
            Log.w(LOG_TAG, "UtilData.jsonToStationFavList.JSONException.Exception:"+ e.getMessage() + ".Data:" + result);
            sendErrorEmail(context,"UtilData.jsonToStationFavList.JSONException.Exception:", e.getMessage() + ".Data:" + result);
            return new ArrayList<StationFav>();
        } catch (UnsupportedEncodingException e) {
            Log.w(LOG_TAG, "UtilData.jsonToStationList.UnsupportedEncodingException" + e.getMessage());
            sendErrorEmail(context,"UtilData.jsonToStationList.UnsupportedEncodingException" , e.getMessage());
            return new ArrayList<StationFav>();
        }
    }

    /**
     * Results: a null input returns 1900-01-01 00:00:00 without reporting anything. A 200 reply
     * returns last_update parsed as "yyyy-MM-dd HH:mm:ss" in the default time zone. A non-200 code
     * returns the 1900 date and is reported. A date that does not parse, a JSON error or an
     * encoding error returns null, so callers must handle null as well as the 1900 sentinel.
     */
    public static Date jsonToDate(String result,Context context) {
        // This initial value is returned only if parsing the fixed 1900 string throws.
        Date date = new Date();
        SimpleDateFormat sdf;
        if (result == null) {
            try{
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                date = sdf.parse("1900-01-01 00:00:00");
                Log.i(LOG_TAG,"jsonToDate-"+date);
            }catch(ParseException pe){
                Log.e(LOG_TAG,"UtilData.jsonToDate.ParseException" + pe.getMessage());
            }
            return date;
        }
        try{
            JSONObject jsonObj = new JSONObject(result);
            int  status = jsonObj.getInt(TAG_CODE);
            if (status == 200){
                String  dateTime = new String (jsonObj.getString(TAG_LAST_UPDATE).getBytes("UTF-8"));
                try{
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    date = sdf.parse(dateTime);
                    Log.i(LOG_TAG,"jsonToDate-"+date);
                }catch(ParseException pe){
                    Log.e(LOG_TAG,"UtilData.jsonToDate.ParseException" + pe.getMessage());
                    // Only this parse failure returns null without calling sendErrorEmail; the
                    // other null paths report the error.
                    return null;
                }
            }else{
                Log.w(LOG_TAG,"UtilData.jsonToDate.Invalid code in json" + String.valueOf(status));
                sendErrorEmail(context,"UtilData.jsonToDate.Invalid code in json", String.valueOf(status));
                try{
                    sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    date = sdf.parse("1900-01-01 00:00:00");
                    Log.i(LOG_TAG,"jsonToDate-"+date);
                }catch(ParseException pe){
                    Log.e(LOG_TAG,"UtilData.jsonToDate.ParseException" + pe.getMessage());

                }
            }
        } catch (JSONException e) {
            Log.w(LOG_TAG,"UtilData.jsonToDate.JSONException.Exception:"+ e.getMessage() +".Data:" + result);
            sendErrorEmail(context,"UtilData.jsonToDate.JSONException.Exception:", e.getMessage() + ".Data:" + result);
            return null;
        } catch (UnsupportedEncodingException e) {
            Log.w(LOG_TAG, "UtilData.jsonToDate.UnsupportedEncodingException" + e.getMessage());
            sendErrorEmail(context,"UtilData.jsonToDate.UnsupportedEncodingException" , e.getMessage());
            return null;
        }
        return date;
    }

    /**
     * Succeeds when the "status" text contains "success", for example "success" or
     * "success:cached", and then returns countryCode as sent. Any other status, or a JSON error
     * such as a missing key, falls back to the api_pais string resource and sends an error report.
     */
    public static String jsonToCountryCode(String result, Context context) {

        try {
            JSONObject jsonObj = new JSONObject(result);
            String  status = jsonObj.getString(TAG_STATUS);
            if ((status.contains("success"))){
                return jsonObj.getString(TAG_COUNTRYCODE);
            }else{
                Log.w(LOG_TAG, "UtilData.jsonToCountryCode.Invalid code in json" + status);
                sendErrorEmail(context, "UtilData.jsonToCountryCode.Invalid code in json", status);
                return context.getResources().getString(R.string.api_pais);
            }

        } catch (JSONException e) {
            Log.w(LOG_TAG,"UtilData.jsonToCountryCode.JSONException.Exception:"+ e.getMessage() +".Data:" + result);
            sendErrorEmail(context,"UtilData.jsonToCountryCode.JSONException.Exception:", e.getMessage() + ".Data:" + result);
            return context.getResources().getString(R.string.api_pais);
        }
    }

    /**
     * The URL is built as api_domain/api_version/inframail/api_pais from string resources. The
     * body is "versionName - manufacturer - model - API LEVEL - sdk", followed directly by tittle
     * and message with no separator. Every exception is caught and only logged, so a failed report
     * never propagates into the parsers that call this from their own error paths.
     */
    public static void sendErrorEmail(Context context,String tittle,String message){
        try{

            String url = context.getResources().getString(R.string.api_domain) + "/" +
                    context.getResources().getString(R.string.api_version) + "/" +
                    "inframail" + "/" +
                    context.getResources().getString(R.string.api_pais);

            String errorMessage = context.getResources().getString(R.string.versionName) + " - " + Build.MANUFACTURER + " - " + Build.MODEL + " - API LEVEL - " + Build.VERSION.SDK_INT;
            errorMessage = errorMessage + tittle + message;

            HttpRequestOk request = new HttpRequestOk(context);
            request.runPutSendEmailInfra(url, errorMessage);
        }catch(Exception e){
          e.printStackTrace();
          Log.e(LOG_TAG,e.getMessage());
        }
    }

    /**
     * Returns the URL-safe Base64 form of the UTF-8 bytes of data, so '-' and '_' replace '+' and
     * '/'; decrypt reverses it with the same flag.
     */
    public static String encrypt(String data) {
        byte[] bytes = null;
        try {
            bytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE);
    }

    /**
     * Decodes with the same URL_SAFE flag that encrypt uses and rebuilds the text from UTF-8. It
     * returns null only if UTF-8 decoding is unsupported.
     */
    public static String decrypt(String base64EncodedString) {
        byte[] bytes = Base64.decode(base64EncodedString, Base64.URL_SAFE);
        String newData = null;
        try {
            newData = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return newData;
    }

    /**
     * Returns the manifest label of this package, or the application_name_unknown string if the
     * package lookup fails. The label is cast to String.
     */
    public static final String getApplicationName(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInformation;
        try {
            applicationInformation = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInformation = null;
        }
        return (String)(applicationInformation != null ? packageManager.getApplicationLabel(applicationInformation) : context.getString(R.string.application_name_unknown));
    }

    /**
     * Returns 0 for a null context, a null PackageManager or PackageInfo, or a failed lookup, so
     * callers cannot tell 0 apart from a real failure.
     */
    public static Integer getApplicationVersionCode(Context context) {
        try {
            if(context == null)
                return 0;

            final PackageManager packageManager = context.getPackageManager();
            if(packageManager == null)
                return 0;

            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if(packageInfo == null)
                return 0;
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Unable to get application version code");
            return 0;
        }
    }

    /**
     * Same fallback chain as getApplicationVersionCode, returning an empty string instead of 0.
     */
    public static String getApplicationVersionName(Context context) {
        try {
            if(context == null)
                return "";

            final PackageManager packageManager = context.getPackageManager();
            if(packageManager == null)
                return "";

            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            if(packageInfo == null)
                return "";

            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Unable to get application version name");
            return "";
        }
    }

    /**
     * Obtiene el código de país y lo guarda en las preferencias.
     */
    public static void getCountry(final Context context){
        // A new preferences helper is created per call; the listener captures it together with the
        // context to store the result.
        HttpRequestOk countryRequest = new HttpRequestOk(context);
        final SharedPreference preference = new SharedPreference();

        // The listener is registered before runGetCountryCode starts the request, so it is in
        // place when the response arrives. On failure only a debug line is logged and the stored
        // country code is left unchanged.
        countryRequest.setGetCountryCodeListener(new HttpRequestOk.onGetCountryCodeListener(){
            public void onGetCountryCodeFailure() {
                Log.d(LOG_TAG, "onGetCountryCodeFailure");
            }

            public void onGetCountryCodeResponse(Response response) {
                try {
                    // The body is read once into a string. jsonToCountryCode returns either the
                    // reply's code or the api_pais fallback, and the value is trimmed and
                    // lowercased before it is saved, so " ES " is stored as "es".
                    String countryJson = response.body().string();
                    String jsonCountry = UtilData.jsonToCountryCode(countryJson, context).trim().toLowerCase();
                    preference.setCountryCode(context, jsonCountry);
                    Log.d(LOG_TAG, "El código de pais :" + jsonCountry);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(LOG_TAG, "onGetCountryCodeResponse.IOException" + e.getMessage());
                }
            }
        });
        countryRequest.runGetCountryCode();
    }

    /**
     * Null-safe equality: two nulls compare equal, a single null compares unequal, and otherwise
     * String.equals decides.
     */
    public static boolean compare(String first, String second) {
        return (first == null ? second == null : first.equals(second));
    }

    // you can pass either R.attr.my_color OR android.R.attr.color as an attribute resource.
    public static int getThemeColor(Context context, int attrColor, int defaultColor) {
        // Builds a context for this same package and applies the application theme from the
        // manifest, so the attribute is resolved against that theme rather than the caller's
        // current theme.
        String pkgName = context.getPackageName();
        try {
            Context pkgContext = context.createPackageContext(pkgName, 0);
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkgName, 0);
            pkgContext.setTheme(appInfo.theme);
            Resources.Theme currentTheme = pkgContext.getTheme();
            TypedArray arr = currentTheme.obtainStyledAttributes(new int[]{attrColor});

            // defaultColor applies only when the attribute is not defined in the theme. The
            // TypedArray is recycled before returning because obtainStyledAttributes hands out
            // pooled arrays.
            int retColor = arr.getColor(0, defaultColor);
            arr.recycle();
            return retColor;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup returns 0, not defaultColor.
            return 0;
        }
    }

}
