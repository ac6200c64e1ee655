/*
 * Lets a WebView page's file input open the system file picker: onShowFileChooser keeps the page's
 * callback and launches the chooser intent under request code 1985, and onActivityResult, which
 * the host activity must call with its own results, hands the picked URIs or null back to the
 * pending callback and then clears it. Clearing the field after answering keeps a callback from
 * being answered twice.
 */
package com.evsanor.pressreader.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class FileChooserClient extends WebChromeClient
{
    private final Activity activity;
    private ValueCallback<Uri> singleFileCallback;

    /**
     * Pending callback from onShowFileChooser; it is non-null only between launching the chooser
     * and handling its result.
     */
    private ValueCallback<Uri[]> multiFileCallback;

    public FileChooserClient(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    @SuppressLint("NewApi")
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
    {
        // A request that is still pending is cancelled with null before it is replaced, so the
        // page's earlier file input is not left waiting.
        if (this.multiFileCallback != null)
        {
            this.multiFileCallback.onReceiveValue(null);
        }
        this.multiFileCallback = filePathCallback;

        if (activity != null && !activity.isFinishing())
        {
            activity.startActivityForResult(fileChooserParams.createIntent(), 1985);
        }
        // Returning true tells the WebView that the request is handled here and that the callback
        // will be answered later.
        return true;
    }

    @SuppressLint("NewApi")
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results with other request codes are ignored, so the host may forward every result it
        // gets.
        if (requestCode == 1985)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if (data != null)
                {
                    if (this.singleFileCallback != null)
                    {
                        this.singleFileCallback.onReceiveValue(data.getData());
                        this.singleFileCallback = null;
                    }
                    else if (this.multiFileCallback != null)
                    {
                        try
                        {
                            // parseResult turns the chooser's Intent into the Uri array the page
                            // expects; the finally block clears the field even when this throws.
                            this.multiFileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            this.multiFileCallback = null;
                        }
                    }
                }
            }
            else
            {
                // Any result other than RESULT_OK, such as the user backing out, is answered with
                // null.
                if (this.singleFileCallback != null)
                {
                    this.singleFileCallback.onReceiveValue(null);
                    this.singleFileCallback = null;
                }
                else if (this.multiFileCallback != null)
                {
                    this.multiFileCallback.onReceiveValue(null);
                    this.multiFileCallback = null;
                }
            }
        }
    }
}
