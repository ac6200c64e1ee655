/*
 * Sends a password recovery request for one logon name on a background thread while a progress
 * dialog covers the Authorization activity. onPreExecute shows the dialog, doInBackground posts
 * the name to the default service, and onPostExecute closes the dialog and reports the outcome. On
 * success it refills the sign-in username and slides the activity's ViewSwitcher back to the form.
 * On failure it shows the request's error message, or a generic connection message when there is
 * none.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;

final class PasswordRecoveryTask extends AsyncTask<String, Void, JsonElement> {
    ProgressDialog progressDialog;
    /**
     * Kept as a field so onPostExecute can read its error after a null response.
     */
    public JsonWebRequest request;

    final Authorization authorization;
    final String userName;

    PasswordRecoveryTask(Authorization authorization, String userName) {
        this.authorization = authorization;
        this.userName = userName;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(authorization);
        progressDialog.show();
    }


    @Override
    protected JsonElement doInBackground(String... strings) {
        // Only the first argument is used, as logonName in a JSON body.
        request = new JsonWebRequest("auth/RecoverPassword");
        JsonObject body = new JsonObject();
        body.addProperty("logonName", strings[0]);
        request.rawBody = body.toString();
        return request.execute(ServiceRegistry.getDefaultService());
    }

    @Override
    protected void onPostExecute(JsonElement response) {
        // A null response is treated as failure; any non-null response counts as success.
        progressDialog.dismiss();
        if (response != null) {
            new AlertDialog.Builder(authorization)
                .setTitle(R.string.password_recovery)
                .setMessage(R.string.password_recovery_success)
                .setPositiveButton(authorization.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    // Dismisses only while the activity is not finishing.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!authorization.isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                }).show();

            ((EditText) authorization.findViewById(R.id.authorization_user_name)).setText(userName);
            authorization.viewSwitcher.setInAnimation(authorization, R.anim.slide_right_in);
            authorization.viewSwitcher.setOutAnimation(authorization, R.anim.slide_right_out);
            authorization.viewSwitcher.showPrevious();
        } else {
            new AlertDialog.Builder(authorization)
                .setTitle(R.string.error_dialog_title)
                .setMessage(request.error != null ? request.error.getMessage() : authorization.getString(R.string.error_connection))
                .setPositiveButton(authorization.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!authorization.isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                }).show();
        }
    }
}
