package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;

/**
 * The registration step a first start lands on (ReaderIntents.getStartIntent()): a welcome page,
 * then the app's service is set up through ServiceAuthorizer (the device registers, or the user
 * signs in), and the screen named by "next_activity_class_name" opens, else the start screen the
 * settings name. The pages are kept in viewFlipper; Back steps through them with goBack().
 */
public class RegistrationFragment extends Fragment {
    public ViewFlipper viewFlipper;
    private ServiceAuthorizer authorizer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.registration_fragment, container, false);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.registration_flipper);
        view.findViewById(R.id.registration_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorize();
            }
        });
        return view;
    }

    void authorize() {
        authorizer = new ServiceAuthorizer(getActivity());
        authorizer.listener = new ServiceAuthorizer.AuthListener() {
            @Override
            public void onAuthorizationResult(boolean success) {
                if (success) {
                    openNextScreen();
                }
            }
        };
        authorizer.startAuthorization();
    }

    /** The extras that brought the user here go on to the next screen. */
    void openNextScreen() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Bundle args = getArguments();
        String next = args != null ? args.getString("next_activity_class_name") : null;
        if (TextUtils.isEmpty(next)) {
            next = PressReaderApp.App.getUserSettings().getStartScreen();
        }
        Intent intent = new Intent().setClassName(activity, next);
        if (args != null) {
            intent.putExtras(args);
        }
        activity.startActivity(intent);
        activity.finish();
    }

    public void goBack() {
        viewFlipper.showPrevious();
    }
}
