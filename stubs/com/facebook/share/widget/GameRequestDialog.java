// Requests stand-in for Facebook's game request dialog: show starts a request screen (action
// GAME_REQUEST) for result, with the title, message, filters and recipients asked for; its OK
// result carries the chosen recipients (extra "to").
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    public static final String GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final int REQUEST_CODE = 0xFB01;

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> to = data.getStringArrayListExtra("to");
                    callback.onSuccess(new Result(to == null ? new ArrayList<String>() : to));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("request failed"));
                }
            }
        });
    }

    /**
     * Opens an activity for result here, while the real dialog shows Facebook's own request
     * dialog.
     */
    public void show(GameRequestContent content) {
        Intent intent = new Intent(GAME_REQUEST)
                .putExtra("title", content.getTitle())
                .putExtra("message", content.getMessage())
                .putExtra("filters", String.valueOf(content.getFilters()))
                .putStringArrayListExtra("to", new ArrayList<>(content.getRecipients()));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Holds only the recipients; the real result also gives the request id through getRequestId.
     */
    public static class Result {
        private final List<String> requestRecipients;

        Result(List<String> requestRecipients) {
            this.requestRecipients = requestRecipients;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
