package com.valvoza.email.activity.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvoza.email.R;

/**
 * Tells an existing user about their upgrade: one ExistingUserUpgradeFragment page, with the OK
 * and learn-more buttons. Dismissing it also ends the host activity.
 */
public class ExistingUserUpgradeTutorialDialog extends MailwiseDialogV4 {
    private static final String TUTORIAL_ID_KEY = "TutorialId";

    public static ExistingUserUpgradeTutorialDialog newInstance(int tutorialId) {
        ExistingUserUpgradeTutorialDialog dialog = new ExistingUserUpgradeTutorialDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(TUTORIAL_ID_KEY, tutorialId);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.existing_user_upgrade_tutorial_dialog, container, false);
        // On restore, the child fragment manager brings the page back by itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, ExistingUserUpgradeFragment.newInstance(
                            R.drawable.existing_user_upgrade, R.string.existing_user_upgrade_text, true))
                    .commit();
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public String getBaseReportId() {
        return "existing_user_upgrade_tutorial_SCR";
    }
}
