package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.registration.RegistrationField;

/**
 * The base of the account and payment screens (sign-in, sign-up, billing details, payment
 * options): a form in a window that is sized to its content once laid out (adjustWindowHeight,
 * with the measuring helpers here), a toolbar with a title, a close button and a "done" action,
 * a progress dialog for server calls and message dialogs. The form's fields (registrationFields,
 * described by RegistrationConfig) are copied from their views with collectTextFields and
 * collectCheckBox.
 */
public class AccountFormActivity extends BaseActivity {
    /** The form's fields by view id. */
    protected final SparseArray<RegistrationField> registrationFields = new SparseArray<RegistrationField>();
    /** Whether the soft keyboard is up, as the window's visible part tells. */
    protected boolean keyboardShown;

    private Toolbar toolbar;
    /**
     * Kept because the title may be set before setupToolbar runs; setupToolbar applies it then.
     */
    private String toolbarTitle;
    private String doneButtonText;
    private Dialog progressDialog;

    /** The toolbar's title; also the activity's, for a screen without a toolbar. */
    public void setToolbarTitle(String title) {
        toolbarTitle = title;
        setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /** The title over the form, shown in the window's title (or toolbar). */
    public void setHeaderTitle(String title) {
        setToolbarTitle(title);
    }

    @Override
    protected void setupToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        super.setupToolbar(toolbar);
        // A title set earlier reaches the toolbar only here.
        if (toolbar != null && toolbarTitle != null) {
            toolbar.setTitle(toolbarTitle);
        }
    }

    /** The toolbar's navigation button closes the screen, as cancelled (cancelAndFinish). */
    public void setupNavigation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Puts a "done" action with this text in the toolbar; it runs processBilling. */
    public void setDoneButtonText(String text) {
        doneButtonText = text;
        // Rebuilds the menu, so onCreateOptionsMenu adds or renames the action; a null text leaves
        // no action.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (doneButtonText != null) {
            // SHOW_AS_ACTION_ALWAYS keeps the action in the toolbar rather than in the overflow
            // menu.
            menu.add(Menu.NONE, R.id.registration_done, Menu.NONE, doneButtonText).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelAndFinish();
            return true;
        } else if (item.getItemId() == R.id.registration_done) {
            processBilling();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The form is set up: the window follows the keyboard and is sized to the form. */
    public void completeSetup() {
        initViews();
    }

    /**
     * Watches the laid-out window: keyboardShown follows the keyboard (the visible part of the
     * window shrinks by more than a quarter of the screen), and the window is sized to its
     * content whenever the content's height changes.
     */
    public void initViews() {
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts at -1 so the first layout always counts as a change and sizes the window
            // once.
            private int height = -1;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                int screenHeight = content.getRootView().getHeight();
                // For example, a 1920-pixel root with a 1200-pixel visible frame leaves 720
                // hidden, more than 480, so the keyboard counts as shown.
                keyboardShown = screenHeight - visible.height() > screenHeight / 4;
                // Resizing the window lays the content out again; acting only on a new height
                // keeps each layout from posting yet another resize.
                if (content.getHeight() != height) {
                    height = content.getHeight();
                    refreshProducts();
                }
            }
        });
    }

    /** Sizes the window to the form again, once what it shows has changed. */
    public void refreshProducts() {
        // Posted so the sizing runs after the current layout pass; a finishing activity's window
        // is left alone.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    adjustWindowHeight(getWindow().getAttributes(), getResources().getDisplayMetrics());
                }
            }
        });
    }

    /** The height around a form's content: the toolbar and the status bar. */
    public int getExtraHeight() {
        return getActionBarHeight() + getStatusBarHeight();
    }

    /** The toolbar's height, or the theme's action bar height before it is laid out. */
    public int getActionBarHeight() {
        // A toolbar not yet laid out reports 0, so the theme's size stands in until then.
        if (toolbar != null && toolbar.getHeight() > 0) {
            return toolbar.getHeight();
        }
        TypedValue value = new TypedValue();
        // 0 when the theme lacks actionBarSize.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** The height of the view with the id; 0 when the layout lacks it or it is gone. */
    public int getViewHeight(int id) {
        View view = findViewById(id);
        // Only GONE counts as 0; an INVISIBLE view still takes its height.
        return view == null || view.getVisibility() == View.GONE ? 0 : view.getHeight();
    }

    /**
     * The height a container adds around its children: its vertical padding and margins; 0 when
     * the layout lacks it.
     */
    public int getContentHeight(int id) {
        View view = findViewById(id);
        if (view == null) {
            return 0;
        }
        int height = view.getPaddingTop() + view.getPaddingBottom();
        // Margins count only when the layout params carry them; padding always counts.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            height += params.topMargin + params.bottomMargin;
        }
        return height;
    }

    public int getStatusBarHeight() {
        return DisplayUtils.getStatusBarHeight();
    }

    /** The form's "done" action; the billing form sends its details. */
    protected void processBilling() {
    }

    /** Leaves the screen without a result. */
    public void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /** Shows the progress dialog while a server call runs. */
    public void showProgress() {
        // Built once and reused on every call.
        if (progressDialog == null) {
            progressDialog = AlertDialogs.createProgressDialog(this, "", getString(R.string.dlg_processing), true, false);
        }
        // Nothing is shown on a finishing activity, but the dialog stays created for hideProgress.
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** An error the server or a check gave, in a dialog. */
    public void showError(String message) {
        showMessage(getString(R.string.error_dialog_title), message, null);
    }

    /** A message in a dialog; onDismiss, if given, runs once it is closed. */
    public void showMessage(String title, String message, final Runnable onDismiss) {
        // On a finishing activity no dialog shows, and onDismiss never runs.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                })
                .show();
    }

    /** Copies the text fields' values from their views into registrationFields. */
    public void collectTextFields(int... ids) {
        View root = findViewById(android.R.id.content);
        for (int id : ids) {
            RegistrationField field = registrationFields.get(id);
            // Ids with no registered field are skipped.
            if (field != null) {
                field.readFrom(root);
            }
        }
    }

    /** Copies the check box's state ("true" or "false") into registrationFields. */
    public void collectCheckBox(int id) {
        collectTextFields(id);
    }

    /** The text of the field's view, as readFrom reads it; null for a view the layout lacks. */
    public String getFieldText(int id) {
        RegistrationField field = registrationFields.get(id);
        // A separate reader, so the value stored in registrationFields stays as it was; an
        // unregistered id is read as text.
        RegistrationField reader = new RegistrationField(id, null, field != null ? field.type : RegistrationField.TYPE_TEXT, false);
        reader.readFrom(findViewById(android.R.id.content));
        return reader.value;
    }

    @Override
    protected void onDestroy() {
        // Dismissed first, so the dialog does not outlive the activity's window.
        hideProgress();
        super.onDestroy();
    }
}
