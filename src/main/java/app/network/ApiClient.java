/*
 * Builds Volley POST requests from an API base URL read from resources and adds them to one shared
 * queue, either as form-encoded string requests or as multipart uploads. getInstance creates a
 * single instance whose constructor fills the static queue, retry policy and base URL that both
 * send methods read. Listeners for string requests are wrapped so that a null one is skipped
 * rather than called.
 */
package app.network;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import pl.taltalia.android.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class ApiClient {
   private static volatile ApiClient instance;
   private static RequestQueue requestQueue;
   private static DefaultRetryPolicy retryPolicy;
   private static String apiUrl;

   /**
    * Runs once, from getInstance, so the context passed on the first call fixes the queue and base
    * URL for the rest of the process.
    */
   private ApiClient(Context context) {
      VolleyHolder.init(context);
      requestQueue = VolleyHolder.getRequestQueue();
      // One policy object is shared by every request this class sends, allowing one retry.
      retryPolicy = new DefaultRetryPolicy(0, 1, 1.0F);
      apiUrl = context.getString(R.string.api_url);
   }

   private static void deliverError(Response.ErrorListener l, VolleyError error) {
      if (l != null) {
         l.onErrorResponse(error);
      }
   }

   private static void deliverString(Response.Listener<String> l, String response) {
      if (l != null) {
         l.onResponse(response);
      }
   }

   /**
    * Always POST: params become the form body through getParams, and every request carries the
    * client version and API level headers.
    */
   private void sendStringRequest(String url, final Map<String, String> params, Response.Listener<String> responseListener,
         Response.ErrorListener errorListener) {
      StringRequest request = new StringRequest(Request.Method.POST, url, responseListener, errorListener) {
         @Override
         public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("Client-VersionCode", String.valueOf(80));
            headers.put("Client-ApiLevel", String.valueOf(Build.VERSION.SDK_INT));
            return headers;
         }

         @Override
         protected Map<String, String> getParams() {
            return params;
         }
      };
      request.setRetryPolicy(retryPolicy);
      requestQueue.add(request);
   }

   public static ApiClient getInstance(Context context) {
      // The volatile field lets this unlocked check see only a fully built instance; the second
      // check inside the lock stops two threads that both saw null from each constructing one.
      if (instance == null) {
         synchronized(ApiClient.class) {
            if (instance == null) {
               instance = new ApiClient(context);
            }
         }
      }

      return instance;
   }

   private Response.ErrorListener wrapErrorListener(final Response.ErrorListener listener) {
      return new Response.ErrorListener() {
         @Override
         public void onErrorResponse(VolleyError error) {
            deliverError(listener, error);
         }
      };
   }

   private Response.Listener<String> wrapStringListener(final Response.Listener<String> listener) {
      return new Response.Listener<String>() {
         @Override
         public void onResponse(String response) {
            deliverString(listener, response);
         }
      };
   }

   public void sendMultipartRequest(String controller, String action, Map<String, String> params, FileUpload fileUpload,
         Response.Listener<NetworkResponse> responseListener, Response.ErrorListener errorListener) {
      // No separator is added after apiUrl: controller "user" and action "avatar" give apiUrl +
      // "user/avatar", so the base URL must end with one.
      String url = apiUrl + controller + "/" + action;
      // MultipartRequest returns this empty map as its headers, so uploads carry no Client-*
      // headers; listeners go in unwrapped, so responseListener must be non-null.
      MultipartRequest request = new MultipartRequest(url, new HashMap<>(), responseListener, errorListener);

      // params must be non-null; each entry becomes one text part.
      for (Map.Entry<String, String> entry : params.entrySet()) {
         request.addPart(new MultipartRequest.TextPart(entry.getKey(), entry.getValue()));
      }

      if (fileUpload != null) {
         request.addPart(new MultipartRequest.FilePart(fileUpload.name, fileUpload.contentType, fileUpload.fileName, fileUpload.data));
      }

      request.setRetryPolicy(retryPolicy);
      requestQueue.add(request);
   }

   /**
    * Goes out as a POST through sendStringRequest.
    */
   public void sendGetRequest(String controller, final String action, final Map<String, String> params,
         Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
      String url = apiUrl + controller + "/" + action;
      sendStringRequest(url, params, wrapStringListener(responseListener), wrapErrorListener(errorListener));
   }
}
