/*
 * Wraps OkHttp to call a remote JSON API whose domain, version and country segment come from
 * Android string resources, and reports results through one small listener interface per request
 * kind. Most methods build a URL, attach a Basic Authorization header through addBasicAuthHeaders
 * and enqueue the call, so each returns at once and its outcome arrives later on an OkHttp
 * dispatcher thread. The read methods hand the raw Response to their listener, or call its failure
 * method and send an error mail through UtilData.sendErrorEmail. The PUT and POST methods only log
 * what comes back. Callers must register the matching listener through its setter before starting
 * a read method, because the callbacks read the listener field when they fire.
 */
package com.priveria.radiocanada.httprequest;

import android.content.Context;
import android.util.Log;

import com.priveria.radiocanada.R;
import com.priveria.radiocanada.util.Redirect;
import com.priveria.radiocanada.util.UtilData;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds a Context and one listener slot per request kind. A callback uses whichever
 * listener is set when it fires, so calling a setter again redirects results of calls already in
 * flight.
 */
public class HttpRequestOk {
    /**
     * Shared across all instances with the library's default timeouts and used by the write
     * methods and runGetRedirect. It is static so the static runPutSendEmailInfra can use it; the
     * read methods build their own clients with explicit timeouts instead.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Used to read the API string resources and passed to UtilData.sendErrorEmail from callbacks,
     * so it must stay usable until every enqueued call has finished.
     */
    private Context context=null;
    private onGetEmisorasListener mOnGetEmisorasListener;
    private onLastUpdateListener mOnLastUpdateListener;
    private  onGetTopEmisorasListener mOnGetTopEmisorasListener;
    private static final String LOG_TAG = "HttpRequestOK.class";

    private onGetCountryCodeListener mOnGetCountryCodeListener;

    private onGetRedirectListener mOnGetRedirectListener;
    /**
     * These four keys are read from the redirect document, and every one must be present and well
     * formed or runGetRedirect reports the redirect as disabled.
     */
    private static final String TAG_RE_ACTIVE = "active";
    private static final String TAG_RE_TITTLE = "tittle";
    private static final String TAG_RE_MESSAGE = "message";

    private static final String TAG_RE_URL = "url";

    public HttpRequestOk(Context context) {
        this.context=context;
    }

    /**
     * The success method receives the Response unread, on a background thread, and only for status
     * 200; the listener is responsible for reading the body.
     */
    public interface onGetEmisorasListener {
        void onGetEmisorasResponse(Response response);
        void onGetEmisorasFailure();
    }

    public interface onLastUpdateListener {
        void onLastUpdateReponse(Response response);
        void onLastUpdateFailure();
    }

    public interface onGetTopEmisorasListener {
        void onGetTopEmisorasResponse(Response response);
        void onGetTopEmisorasFailure();
    }

    public interface onGetCountryCodeListener {
        void onGetCountryCodeResponse(Response response);
        void onGetCountryCodeFailure();
    }

    /**
     * Unlike the other listeners, this one receives a parsed Redirect and never a raw Response.
     */
    public interface onGetRedirectListener {
        void onGetRedirectActive(Redirect redirect);
        void onGetRedirectDisable();
    }

    /**
     * Fetches the list endpoint for the configured country and ends in exactly one listener call,
     * either success or failure.
     */
    public void runGetEmisoras() {

        String urlString = context.getResources().getString(R.string.api_domain)+ "/" + context.getResources().getString(R.string.api_version)+"/pais/"+context.getResources().getString(R.string.api_pais)+"/emisoras";

        // A fresh client for each call, with a 5 s connect timeout and a 10 s read timeout; a
        // timeout arrives in onFailure below.
        OkHttpClient newClient = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .build();

        Request request = new Request.Builder()
            .url(urlString)
            .get()
            .build();

        // Request is immutable, so the authenticated copy returned here must replace the original
        // before the call is built.
        request = addBasicAuthHeaders(request);
        Log.d(LOG_TAG, "MS connect " +  newClient.connectTimeoutMillis()  + " Ms Read " + newClient.readTimeoutMillis());

        // enqueue returns immediately, and both callbacks run on an OkHttp background thread, not
        // on the Android main thread.
        newClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(LOG_TAG, "IOException try call.runGetEmisoras "+ e.getMessage());
                // Network errors, timeouts and cancellation end here; no error mail is sent for
                // them.
                mOnGetEmisorasListener.onGetEmisorasFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers codes 200 to 299. Outside that range the code logs and mails
                // once here and then carries on to the status check below.
                if (!response.isSuccessful()) {
                    String message = null;

                    try {

                        // The exception is caught at once and never leaves the callback; it only
                        // supplies the text, including the Response's toString, that is logged and
                        // mailed.
                        throw new IOException("Unexpected code.runGetEmisoras" + response);
                    } catch (IOException e) {
                        message = e.getMessage();
                        if (message != null) {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetEmisoras" + message);
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetEmisoras", "Exception-" +  message +"Response - \n" + response.code()+ response.headers() +  response.body() );
                        } else {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetEmisoras" + e.toString());
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetEmisoras", "Exception-" +  e.toString() + "Response - \n" + response.code()+ response.headers() +  response.body());
                        }
                    }
                }

                // Every response header is logged at info level, whatever the status.
                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                // Only exactly 200 counts as success. Trace: a 204 passes isSuccessful, so no mail
                // goes out above, but it lands here and sends one mail plus a failure call. A 500
                // sends one mail above and a second mail here before the failure call.
                if (response.code() == 200) {
                    // The response is passed on without reading it, so its body is still available
                    // to the listener.
                    mOnGetEmisorasListener.onGetEmisorasResponse(response);
                }
                else {
                    Log.w(LOG_TAG, "Invalid code in json.runGetEmisoras" + response.code());
                    UtilData.sendErrorEmail (context,  "HttpRequestOK.class.runGetEmisoras: Invalid code in json", "Code in json - " + response.code()+ response.headers() +  response.body());
                    mOnGetEmisorasListener.onGetEmisorasFailure();
                }
            }
        });

    }

    public void runGetTopEmisoras() {

        String urlString = context.getString(R.string.api_domain)+ "/" + context.getString(R.string.api_version)+"/pais/"+context.getString(R.string.api_pais)+"/favorita";

        OkHttpClient newClient = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .build();
        Request request = new Request.Builder()
            .url(urlString)
            .get()
            .build();

        request = addBasicAuthHeaders(request);
        Log.d(LOG_TAG, "MS connect " +  newClient.connectTimeoutMillis()  + " Ms Read " + newClient.readTimeoutMillis());
        newClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(LOG_TAG, "IOException try call.runGetTopEmisoras "+ e.getMessage());
                mOnGetTopEmisorasListener.onGetTopEmisorasFailure();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    String message = null;
                    try {
                        throw new IOException("Unexpected code.runGetTopEmisoras" + response);
                    } catch (IOException e) {
                        message = e.getMessage();
                        if (message != null) {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetEmisoras" + message);
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" +  message+"Response - \n" + response.code()+ response.headers() +  response.body() );
                        } else {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetEmisoras" + e.toString());
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" +  e.toString() + "Response - \n" + response.code()+ response.headers() +  response.body());
                        }
                    }
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                if (response.code() == 200) {
                    mOnGetTopEmisorasListener.onGetTopEmisorasResponse(response);
                }
                else {
                    Log.w(LOG_TAG, "Invalid code in json.runGetTopEmisoras" + response.code());
                    UtilData.sendErrorEmail (context,  "HttpRequestOK.class.runGetTopEmisoras: Invalid code in json", "Code in json - " + response.code()+ response.headers() +  response.body());
                    mOnGetTopEmisorasListener.onGetTopEmisorasFailure();
                }
            }
        });

    }

    /**
     * Follows the same flow against "/last_update", but its client allows 500 s to connect and
     * 1000 s to read. A slow server therefore keeps the listener waiting much longer before
     * onLastUpdateFailure fires.
     */
    public void runGetLastUpdate() {

        String urlString = context.getResources().getString(R.string.api_domain)+ "/" + context.getResources().getString(R.string.api_version)+"/pais/"+context.getResources().getString(R.string.api_pais)+"/last_update";

        OkHttpClient newClient = new OkHttpClient.Builder()
            .connectTimeout(500000, TimeUnit.MILLISECONDS)
            .readTimeout(1000000, TimeUnit.MILLISECONDS)
            .build();

        // No method is given, so the builder's default GET is used.
        Request request = new Request.Builder()
            .url(urlString)
            .build();

        request = addBasicAuthHeaders(request);
        Log.d(LOG_TAG, "MS connect " +  newClient.connectTimeoutMillis()  + " Ms Read " + newClient.readTimeoutMillis());
        newClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(LOG_TAG, "IOException try call.runGetLastUpdate "+ e.getMessage());
                mOnLastUpdateListener.onLastUpdateFailure();

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    String message = null;

                    try {
                        throw new IOException("Unexpected code.runGetLastUpdate" + response);
                    } catch (IOException e) {
                        message = e.getMessage();
                        if (message != null) {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetLastUpdate" + message);
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" +  message+"Response - \n" + response.code()+ response.headers() +  response.body() );
                        } else {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetLastUpdate" + e.toString());
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" +  e.toString() + "Response - \n" + response.code()+ response.headers() +  response.body());
                        }
                    }

                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                if (response.code() == 200){
                    mOnLastUpdateListener.onLastUpdateReponse(response);
                } else{
                    Log.w(LOG_TAG, "Invalid code in json.runGetLastUpdate" + response.code());
                    UtilData.sendErrorEmail (context, "HttpRequestOK.class.runGetLastUpdate : Invalid code in json", "Code in json - " + response.code()+ response.headers() +  response.body());
                    mOnLastUpdateListener.onLastUpdateFailure();
                }

            }
        });

    }

    /**
     * Posts a caller-supplied body to a caller-supplied absolute URL, and nothing is reported back
     * to the caller. An unparsable urlString makes Request.Builder.url throw
     * IllegalArgumentException synchronously, before anything is queued.
     */
    public void runPostErrorRequest(RequestBody body, String urlString) throws Exception{


        Request request = new Request.Builder()
            .url(urlString)
            .post(body)
            .build();
        request = addBasicAuthHeaders(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Throwing here ends the callback for any non-2xx code, so the header and body
                // logging below runs only for success codes.
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code.runPostErrorRequest" + response);
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                // ResponseBody.string() reads the whole body into memory and closes it.
                Log.i(LOG_TAG, response.body().string());

            }
        });

    }

    /**
     * Sends the flag as a form field in a PUT. favorita must not be null, because
     * Boolean.toString(boolean) unboxes it and would throw NullPointerException before any request
     * is built.
     */
    public void runPutFavoritaRequest(String urlString, Boolean favorita) throws Exception{

        String favoritaString = Boolean.toString(favorita);
        // Encoded as application/x-www-form-urlencoded, for example "favorita=true".
        RequestBody body = new FormBody.Builder()
            .add("favorita", favoritaString)
            .build();

        Request request = new Request.Builder()
            .url(urlString)
            .put(body)
            .build();

        request = addBasicAuthHeaders(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code. runPutFavoritaRequest" + response);
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                Log.i(LOG_TAG, response.body().string());

            }
        });

    }

    /**
     * Static, so it can be called without an instance or a Context. It relies only on the static
     * client and the static auth helper, and sends the text as the form field "error".
     */
    public static void runPutSendEmailInfra(String urlString, String mensajeError) throws Exception {

        RequestBody body = new FormBody.Builder()
            .add("error", mensajeError)
            .build();

        Request request = new Request.Builder()
            .url(urlString)
            .put(body)
            .build();

        request = addBasicAuthHeaders(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code.runPutSendEmailInfra " + response);
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                Log.i(LOG_TAG, response.body().string());
            }
        });

    }

    /**
     * Sends a PUT with an empty form body, since OkHttp rejects a PUT request that has no body;
     * the server receives zero form fields.
     */
    public void runPutListenRequest(String urlString) throws Exception{

        RequestBody body = new FormBody.Builder()
            .build();

        Request request = new Request.Builder()
            .put(body)
            .url(urlString)
            .build();

        request = addBasicAuthHeaders(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code. runPutListenRequest" + response);
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                Log.i(LOG_TAG, response.body().string());

            }
        });

    }

    /**
     * Same flow as runPostErrorRequest: the caller's body is posted, and success or failure is
     * only logged.
     */
    public void runPostRequest(RequestBody body, String urlString) throws Exception{

        Request request = new Request.Builder()
            .url(urlString)
            .post(body)
            .build();
        request = addBasicAuthHeaders(request);

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code.runPostRequest" + response);
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                Log.i(LOG_TAG, response.body().string());

            }
        });

    }

    /**
     * Credentials.basic Base64-encodes "user:password" behind a "Basic " prefix. header() replaces
     * any Authorization value already on the request instead of adding a second one. It is static
     * so the static runPutSendEmailInfra can use it.
     */
    private static Request addBasicAuthHeaders(Request request) {
        String credential = Credentials.basic("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
        return request.newBuilder().header("Authorization", credential)
            .build();
    }

    /**
     * Queries a fixed public JSON endpoint over plain HTTP without the Authorization header, then
     * applies the same status rules as the other reads: mail on non-2xx or non-200, and the
     * listener gets the unread Response only for 200.
     */
    public void runGetCountryCode() {
        OkHttpClient newClient = new OkHttpClient.Builder()
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .build();

        String urlString="http://ip-api.com/json";
        Request request = new Request.Builder()
            .url(urlString)
            .get()
            .build();

        Log.d(LOG_TAG, "runGetCountryCode.MS connect " +  newClient.connectTimeoutMillis()  + "runGetCountryCode.Ms Read " + newClient.readTimeoutMillis());
        newClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(LOG_TAG, "IOException try call.runGetCountryCode "+ e.getMessage());
                mOnGetCountryCodeListener.onGetCountryCodeFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    String message = null;

                    try {
                        throw new IOException("Unexpected code.runGetCountryCode" + response);
                    } catch (IOException e) {
                        message = e.getMessage();
                        if (message != null) {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetCountryCode" + message);
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" +  message +"Response - \n" + response.code()+ response.headers() +  response.body() );
                        } else {
                            Log.w(LOG_TAG, "IOException Unexpected code.runGetEmisoras" + e.toString());
                            UtilData.sendErrorEmail(context, "HttpRequestOK.class : IOException Unexpected code :.runGetCountryCode", "Exception-" +  e.toString() + "Response - \n" + response.code()+ response.headers() +  response.body());
                        }
                    }
                }

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    Log.i(LOG_TAG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                if (response.code() == 200) {
                    mOnGetCountryCodeListener.onGetCountryCodeResponse(response);
                }
                else {
                    Log.w(LOG_TAG, "Invalid code in json.runGetCountryCode" + response.code());
                    UtilData.sendErrorEmail (context,  "HttpRequestOK.class.runGetCountryCode: Invalid code in json", "Code in json - " + response.code()+ response.headers() +  response.body());
                    mOnGetCountryCodeListener.onGetCountryCodeFailure();
                }
            }
        });

    }

    public void setGetEmisorasListener(onGetEmisorasListener aListener) {
        this.mOnGetEmisorasListener = aListener;
    }

    public void setLastUpdateListener(onLastUpdateListener aListener) {
        this.mOnLastUpdateListener = aListener;
    }

    public void setGetTopEmisorasListener(onGetTopEmisorasListener aListener) {
        this.mOnGetTopEmisorasListener = aListener;
    }

    public void setGetCountryCodeListener(onGetCountryCodeListener aListener) {
        this.mOnGetCountryCodeListener = aListener;
    }

    public void setGetRedirectListener(onGetRedirectListener aListener) {
        this.mOnGetRedirectListener = aListener;
    }

    /**
     * Builds "domain/json/redirect/<country>.json" with no version segment and no Authorization
     * header, using the shared client. The status code is not consulted; the outcome depends only
     * on whether the body parses.
     */
    public void runGetRedirect() throws Exception {

        final String getRedirectUrl = context.getString(R.string.api_domain) + "/json/redirect/"+context.getString(R.string.api_pais)+".json";

        Request request = new Request.Builder()
            .url(getRedirectUrl)
            .addHeader("Content-Type", "application/json")
            .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is reported the same way as a disabled redirect, so the
                // listener cannot tell the two apart.
                mOnGetRedirectListener.onGetRedirectDisable();
                Log.e(LOG_TAG, "runGetRedirect.Failure." + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // string() reads and closes the body. A body that is not a JSON object, such
                    // as an HTML error page, throws JSONException and leads to
                    // onGetRedirectDisable.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    // org.json's getBoolean accepts a JSON boolean or the strings "true" and
                    // "false"; a missing key or any other value throws JSONException.
                    boolean active = jsonObject.getBoolean(TAG_RE_ACTIVE);

                    // The text is encoded to UTF-8 bytes and decoded with the platform default
                    // charset, which is UTF-8 on Android, so the characters come through
                    // unchanged.
                    String tittle = new String(jsonObject.getString(TAG_RE_TITTLE).getBytes("UTF-8"));

                    String message = new String(jsonObject.getString(TAG_RE_MESSAGE).getBytes("UTF-8"));

                    // A malformed value throws MalformedURLException, which the generic catch
                    // below handles. All four fields are parsed before active is checked, so even
                    // an inactive document must be complete; otherwise it still ends in
                    // onGetRedirectDisable.
                    URL urlRE = new URL(jsonObject.getString(TAG_RE_URL));

                    if ( active ) {
                        // The Redirect is always built with its flag true, because this branch
                        // runs only when active is true.
                        mOnGetRedirectListener.onGetRedirectActive(new Redirect(true, tittle, message, urlRE ));
                    } else {
                        mOnGetRedirectListener.onGetRedirectDisable();
                    }
                    
                } catch (JSONException je) {
                    // Covers a missing key, a wrong value type, or a body that is not JSON.
                    mOnGetRedirectListener.onGetRedirectDisable();
                    Log.w(LOG_TAG, "runGetRedirect.JSONException.Exception:" + je.getMessage());
                } catch (Exception exception) {
                    // Also catches IOException from reading the body, MalformedURLException, and
                    // anything thrown by onGetRedirectActive itself. In that last case the same
                    // listener then also receives onGetRedirectDisable.
                    mOnGetRedirectListener.onGetRedirectDisable();
                    Log.w(LOG_TAG, "runGetRedirect.JSONException.Exception:" + exception.getMessage());
                } 
                
            }
        });

    

    }

}
