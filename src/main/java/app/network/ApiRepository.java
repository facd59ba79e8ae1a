/*
 * Signs request parameters, sends them through ApiClient and turns the JSON reply into either a
 * parsed list or one or more ApiError values for the callbacks. fetch and postMultipart store the
 * caller's callbacks in fields, add a "signature" entry to params, and pass Volley listeners that
 * all end in handleResponse; multipart reply bytes are decoded to a string first. Because
 * callbacks live in fields, a second call on the same repository before the first reply arrives
 * sends that reply to the second call's callbacks.
 */
package app.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.taltalia.android.R;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.browser.AppUtils;

public class ApiRepository {
   protected final String signKey = "YOUR_SIGNING_KEY";
   private Context context;
   private ErrorCallback errorCallback;
   private ListCallback listCallback;
   private JsonListParser parser;

   public ApiRepository(Context context, JsonListParser<?> parser) {
      this.context = context;
      this.parser = parser;
   }

   /**
    * Parameters are sorted by key through TreeMap, null values are skipped, each value is
    * URL-encoded as UTF-8, and pairs are joined with "&". For {b:"x y", a:"1"} the string is
    * "a=1&b=x+y", and the MD5 of that string followed by the signing key literal is returned.
    */
   private String buildSignature(Map<String, String> params) {
      Map<String, String> sortedData = new TreeMap(params);
      String signature = "";

      for (Map.Entry<String, String> entry : sortedData.entrySet()) {
         String value = entry.getValue();
         if (value != null) {
            try {
               signature = signature + entry.getKey() + "=" + URLEncoder.encode(value, "UTF-8") + "&";
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
         }
      }

      // URLEncoder leaves "*" unencoded, so it is escaped by hand here.
      signature = signature.replace("*", "%2A");
      // Drops the trailing "&"; the check keeps an empty or all-null map from calling substring(0,
      // -1).
      if (!signature.isEmpty()) {
         signature = signature.substring(0, signature.length() - 1);
      }
      return this.md5(signature + "YOUR_SIGNING_KEY");
   }

   private Response.ErrorListener createErrorListener() {
      return error -> ApiRepository.this.handleVolleyError(error);
   }

   private Response.Listener<NetworkResponse> createResponseListener() {
      return response -> ApiRepository.this.handleRawResponse(response);
   }

   private Response.Listener<String> createStringListener() {
      return response -> ApiRepository.this.handleResponse(response);
   }

   private void handleResponse(String response) {
      try {
         JSONObject result = new JSONObject(response);

         // A reply without a "code" key throws JSONException and is reported through the catch
         // below.
         if (result.getInt("code") == 200) {
            ArrayList data = this.parser.parse(result.getString("data"));
            // An empty data payload, including one the parser could not read, becomes a 404 error
            // rather than an empty list.
            if (data == null || data.size() == 0) {
               this.notifyError(new ApiError(404, context.getResources().getString(R.string.no_data_found)));
               return;
            }

            ArrayList placement = new ArrayList();
            // The extra passed to onList is, in order of precedence, a list of Integer ad
            // positions, the Boolean "sort_by_latest", or an empty list.
            if (result.has("ads_positions")) {
               JSONArray jsonPlacement = result.getJSONArray("ads_positions");

               for (int i = 0; i < jsonPlacement.length(); i++) {
                  placement.add(jsonPlacement.getInt(i));
               }

               this.notifyList(data, placement);
            } else if (result.has("sort_by_latest")) {
               this.notifyList(data, result.getBoolean("sort_by_latest"));
            } else {
               this.notifyList(data, placement);
            }
         } else if (result.getInt("code") != 2012 && result.getInt("code") != 4012) {
            if (result.getInt("code") == 403) {
               // The restart is requested before the error callback runs.
               AppUtils.restartToStart(this.context);
               this.notifyError(new ApiError(result.getInt("code"), result.getString("error")));
            } else {
               this.notifyError(new ApiError(result.getInt("code"), result.getString("error")));
            }
         } else {
            JSONArray errors = result.getJSONArray("errors");

            for (int i = 0; i < errors.length(); i++) {
               this.notifyError(new ApiError(400, errors.getString(i)));
            }
         }
      } catch (JSONException e) {
         // Malformed JSON is reported as a connection failure with code 400.
         if (this.errorCallback != null) {
            this.errorCallback.onError(new ApiError(400, context.getResources().getString(R.string.no_connection)));
         }
      }
   }

   private void handleVolleyError(VolleyError error) {
      // Every transport failure maps to code 500 with one generic message, whatever its status.
      this.notifyError(new ApiError(500, context.getResources().getString(R.string.data_transfer_error)));
   }

   private void handleRawResponse(NetworkResponse response) {
      // Body bytes are decoded with the platform default charset.
      this.handleResponse(new String(response.data));
   }

   private void notifyError(ApiError error) {
      if (this.errorCallback != null) {
         this.errorCallback.onError(error);
      }
   }

   private void notifyList(Object data, Object flag) {
      if (this.listCallback != null) {
         this.listCallback.onList(data, flag);
      }
   }

   public String md5(String s) {
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         digest.update(s.getBytes(Charset.forName("UTF-8")));
         byte[] messageDigest = digest.digest();
         StringBuffer hexString = new StringBuffer();

         for (int i = 0; i < messageDigest.length; i++) {
            // Adding 256 forces three hex digits so substring(1) leaves exactly two zero-padded
            // ones: byte 0x0A gives 266, "10a", then "0a".
            hexString.append(Integer.toString((messageDigest[i] & 255) + 256, 16).substring(1));
         }

         return hexString.toString();
      } catch (NoSuchAlgorithmException e) {
         e.printStackTrace();
         return "";
      }
   }

   public void fetch(String controller, String action, Map<String, String> params, ListCallback listCallback,
         ErrorCallback errorCallback) {
      this.listCallback = listCallback;
      this.errorCallback = errorCallback;
      // The signature is computed before it is inserted, so it never covers itself; params must be
      // mutable because it is changed in place.
      params.put("signature", this.buildSignature(params));
      ApiClient.getInstance(this.context).sendGetRequest(controller, action, params, this.createStringListener(), this.createErrorListener());
   }

   public void postMultipart(String controller, String action, Map<String, String> params, FileUpload fileUpload,
         ListCallback listCallback, ErrorCallback errorCallback) {
      this.listCallback = listCallback;
      this.errorCallback = errorCallback;
      params.put("signature", this.buildSignature(params));
      ApiClient.getInstance(this.context).sendMultipartRequest(controller, action, params, fileUpload, this.createResponseListener(), this.createErrorListener());
   }

   public interface ErrorCallback {
      void onError(ApiError apiError);
   }

   public interface ListCallback<T> {
      void onList(T result, Object extra);
   }
}
