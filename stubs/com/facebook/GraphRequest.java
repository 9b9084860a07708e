// Graph stand-in for Facebook's Graph requests: executeAsync answers on the main looper from what
// it holds: "me" gives the token's user id, a DELETE succeeds, another GET gives an empty list, and
// no token gives an error and no object. Each executed request is kept as "METHOD /path".
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public static final List<String> executed = Collections.synchronizedList(new ArrayList<String>());

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters;
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Records the call and answers locally on the main looper; the Facebook SDK sends it to the
     * Graph API.
     */
    public void executeAsync() {
        executed.add(method + " /" + graphPath);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer());
            }
        });
    }

    /**
     * Parameters are never read, so fields a request asks for never appear in the answer, unlike a
     * real Graph response.
     */
    private GraphResponse answer() {
        if (accessToken == null) {
            return new GraphResponse(null, "An active access token must be used");
        }
        try {
            JSONObject object = new JSONObject();
            if (graphPath.equals("me")) {
                object.put("id", accessToken.getUserId());
            } else if (method == HttpMethod.DELETE) {
                object.put("success", true);
            } else {
                object.put("data", new JSONArray());
            }
            return new GraphResponse(object, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
