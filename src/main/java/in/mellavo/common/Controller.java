/*
 * Sends form-encoded POST requests and uncached GET requests to one fixed URI through a Volley
 * request queue. Each response or error, tagged with the HTTP method, controller and action, is
 * handed to GameSpecific. The static context must be set with setContext before any Controller is
 * built, because the constructor creates its queue from it. controller and action are used only
 * for logging and routing the result; they are not placed in the request.
 */
package in.mellavo.common;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import in.mellavo.GameSpecific;

import java.util.HashMap;
import java.util.Map;

public class Controller {
    /**
     * Fixed per instance; every request from this Controller goes to this address.
     */
    private String uri = null;
    private RequestQueue queue = null;
    /**
     * Shared by all instances.
     */
    private static Context context;

    /**
     * Each Controller builds and starts its own RequestQueue with its own worker threads, instead
     * of sharing one queue.
     */
    public Controller(String uri) {
        this.uri = uri;
        queue = Volley.newRequestQueue(context);
    }

    public static void setContext(Context newContext){
        context = newContext;
    }

    /**
     * The params map becomes the form body through getParams, and Volley URL-encodes it as UTF-8
     * by default. Exceptions while building or queueing go to Analytics.logException, while
     * network failures arrive through the error listener.
     */
    public void sendHttpRequest(final String controller, final String action, final HashMap<String, String> params) {
        try
        {
            Log.i("TileEmpire", "Native call: Controller:" + controller + ";Action:" + action + " sending request");
            // Captured before queueing, so the logged time includes time spent waiting in the
            // queue.
            final long startTime = PSUtil.getCurrentTimestampMs();

            StringRequest sr = new StringRequest(Request.Method.POST, uri,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            long endTime = PSUtil.getCurrentTimestampMs();
                            // The division is integer arithmetic on longs, so 1999 ms logs as 1sec
                            // and anything under a second logs as 0sec.
                            Log.i("TileEmpire", "Native call: Controller:" + controller + ";Action:" + action + " success response time "+ ((endTime - startTime)/1000)+"sec");
                            Log.i("TileEmpire", "Native call: Controller:" + controller + ";Action:" + action + " success response" + response);

                            processResponse("POST", controller, action, response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("TileEmpire", "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());

                    // getMessage can be null for some Volley errors, and that null is passed on to
                    // GameSpecific unchanged.
                    processError("POST", controller, action, error.getMessage());
                }
            }) {
                // Overrides Request.getParams; Volley calls it when it builds the body.
                protected Map<String, String> getParams() {
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };

            queue.add(sr);
        }
        catch(Exception e)
        {
            Analytics.logException(e);
        }
    }

    /**
     * Requests the same uri with no query parameters, since controller and action are not
     * appended.
     */
    public void sendHttpGetRequest(final String controller, final String action) {
        try
        {
            Log.i("TileEmpire", "Native call: Controller:" + controller + ";Action:" + action + " sending get request");
            final long startTime = PSUtil.getCurrentTimestampMs();

            StringRequest sr = new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    long endTime = PSUtil.getCurrentTimestampMs();
                    Log.i("TileEmpire", "Native call: Controller:" + controller + ";Action:" + action + " success response time "+ ((endTime - startTime)/1000)+"sec");
                    Log.i("TileEmpire", "Native call: Controller:" + controller + ";Action:" + action + " success response " + response);

                    processResponse("GET", controller, action, response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("TileEmpire", "Controller:" + controller + ";Action:" + action + " error response:" + error.getMessage());

                    processError("GET", controller, action, error.getMessage());
                }
            })
            {

            };

            // Caching is off, so every call reaches the network instead of being answered from
            // Volley's disk cache.
            sr.setShouldCache(false);

            queue.add(sr);
        }
        catch(Exception e)
        {
            Analytics.logException(e);
        }
    }

    /**
     * Runs on Volley's delivery thread, the main thread by default.
     */
    private void processResponse(final String httpMethod, final String controller, final String action, final String response){
        GameSpecific.processResponse(httpMethod, controller, action, response);
    }

    private void processError(final String httpMethod, final String controller, final String action, final String error){
        GameSpecific.processError(httpMethod, controller, action, error);
    }
}
