/*
 * Edits one stored implant entry: setInfo fills the UID, name, scan action, URL and added-date
 * line, the user picks a scan action in a collapsible radio panel, and the button handlers report
 * back to an ActionsListener. The panel is measured once after inflation to learn its full height,
 * then collapsed; toggling animates between that height and the collapsed one while fading the
 * summary label and turning the arrow. Update is reported only when the URL passes validation, and
 * every listener call is skipped while no listener is set.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.VivoDates;
import com.melvotix.vivokeyapp.MelvoTixTypes;
import com.melvotix.vivokeyapp.VivoUrlCleaner;
import com.melvotix.vivokeyapp.controller.MelvoTixInfo;

public class SettingsVivoKeysEditView extends ScrollView {
    // Types and interfaces

    public interface ActionsListener {
        void onBackPressed();
        void onUpdatePressed(String name, String scanAction, String url);
        void onCopyUidPressed();
        void onDeletePressed();
    }



    // Data

    private static final String TAG = "SVKEV";

    /**
     * Height in pixels of the collapsed panel; toggleConcertina treats this exact layout height as
     * collapsed.
     */
    private static final int MIN_CONCERTINA_HEIGHT = 1;

    // Views

    TextView tvAddedDate;

    TextView tvUid;
    EditText etName;
    EditText etUrl;
    ProgressBar pbProgress;
    RadioButton rbPrivate;
    RadioButton rbProfile;
    RadioButton rbUrl;
    TextView tvScanAction;
    RelativeLayout rlConcertina;
    ImageView ivScanActionConcertina;
    RadioGroup rgScanAction;
    Button bUpdate;


    // Other / internal

    // Full measured height of the scan action concertina
    private int concertinaHeight = MIN_CONCERTINA_HEIGHT;

    private ActionsListener listener = null;



    // Constructors

    public SettingsVivoKeysEditView(Context context) {
        super(context);
    }

    public SettingsVivoKeysEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsVivoKeysEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsVivoKeysEditView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    // View setup

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);

        // Measure and squish the concertina
        int measureWidth = View.MeasureSpec.makeMeasureSpec(MIN_CONCERTINA_HEIGHT, MeasureSpec.UNSPECIFIED);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(MIN_CONCERTINA_HEIGHT, MeasureSpec.UNSPECIFIED);
        rlConcertina.measure(measureWidth, measureHeight);
        concertinaHeight = rlConcertina.getMeasuredHeight();
        // From here the arrow's -90 degree turn marks the collapsed state, matching what
        // showConcertina sets when collapsing.
        rlConcertina.getLayoutParams().height = MIN_CONCERTINA_HEIGHT;

        // Orient the "show scan action concertina" arrow
        ivScanActionConcertina.setRotation(-90.0f);
    }


    // Public interface

    public void setInfo(MelvoTixInfo info) {
        // info.scanAction must be non-null, since the string switch in setScanAction throws on
        // null; a null name or URL leaves those fields unchanged.
        setUid(info.uid);
        setName(info.name);
        setScanAction(info.scanAction);
        setUrl(info.url);
        setAddedDate(info.tag, info.addedIsoDate);
    }

    public void setListener(ActionsListener listener) {
        this.listener = listener;
    }

    public void setName(String name) {
        if (name != null)
            etName.setText(name);
    }

    public void setUid(String uid) {
        tvUid.setText(uid);
    }

    public void setScanAction(String scanAction) {
        // Checks exactly one radio button and copies its label into the collapsed summary; a value
        // other than the three known ones changes nothing.
        switch (scanAction) {
            case "private":
                rbPrivate.setChecked(true);
                rbProfile.setChecked(false);
                rbUrl.setChecked(false);
                tvScanAction.setText(rbPrivate.getText());
                break;
            case "profile":
                rbPrivate.setChecked(false);
                rbProfile.setChecked(true);
                rbUrl.setChecked(false);
                tvScanAction.setText(rbProfile.getText());
                break;
            case "url":
                rbPrivate.setChecked(false);
                rbProfile.setChecked(false);
                rbUrl.setChecked(true);
                tvScanAction.setText(rbUrl.getText());
                break;

        }
    }

    public void setUrl(String url) {
        if (url != null)
            etUrl.setText(url);
    }

    public void setAddedDate(String tag, String dateString) {
        Log.d(TAG, "Adding date " + dateString);
        String implantName = MelvoTixTypes.defaultImplantNameAsImplant(tag);
        // Builds the sentence from the implant name for the tag and the short form of the ISO
        // date.
        String text = String.format(
                "This %s was added to your account on %s.",
                implantName, VivoDates.isoDateStringToShortForm(dateString));
        tvAddedDate.setText(text);
    }

    public void toggleConcertina() {
        // Expands when the layout height still equals the collapsed value, otherwise collapses.
        showConcertina(rlConcertina.getLayoutParams().height == MIN_CONCERTINA_HEIGHT);
    }

    public void showConcertina(boolean show) {
        if (show) {
            // Animates toward the height measured after inflation over 250 ms, while the summary
            // label fades out and the arrow turns to 0 degrees.
            AccordionAnimator concertinaAnim = new AccordionAnimator(
                    rlConcertina,
                    concertinaHeight
            );
            concertinaAnim.setDuration(250);
            rlConcertina.startAnimation(concertinaAnim);
            tvScanAction.animate().alpha(0.0f);
            ivScanActionConcertina.animate().rotation(0.0f);
        } else {
            // Collapsing reverses each step: back to the minimum height, label visible again,
            // arrow at -90 degrees.
            AccordionAnimator concertinaAnim = new AccordionAnimator(
                    rlConcertina,
                    MIN_CONCERTINA_HEIGHT
            );
            concertinaAnim.setDuration(250);
            rlConcertina.startAnimation(concertinaAnim);
            tvScanAction.animate().alpha(1.0f);
            ivScanActionConcertina.animate().rotation(-90.0f);
        }
    }


    // View events

    public void onBackClicked() {
        if (listener != null)
            listener.onBackPressed();
    }

    public void onUpdateClicked() {
        // A URL is required only when the URL action is checked; the listener hears nothing if
        // validation fails, and gets the name, action and URL as they stand at click time.
        boolean valid = VivoUrlCleaner.validateUrlUi(rbUrl.isChecked(), etUrl, getContext(), false);
        if (listener != null && valid)
            listener.onUpdatePressed(
                    etName.getText().toString(),
                    getSelectedScanAction(),
                    etUrl.getText().toString()
            );
    }

    public void onUidClipboardIconClicked() {
        if (listener != null)
            listener.onCopyUidPressed();
    }

    public void onScanActionClicked() {
        toggleConcertina();
    }

    public void onScanActionToggleClicked() {
        toggleConcertina();
    }

    public void scanActionChanged() {
        int id = rgScanAction.getCheckedRadioButtonId();
        // Runs from a radio button click, after the button has checked itself, so the group's
        // checked id names the clicked button whose text becomes the summary.
        RadioButton rb = (RadioButton) rgScanAction.findViewById(id);
        tvScanAction.setText(rb.getText());
    }

    public void onUrlFocusChanged(boolean hasFocus) {
        // Called on both gaining and losing focus; hasFocus is not used, and the URL is required
        // only while the URL action is checked.
        boolean validationRequired = rbUrl.isChecked();
        VivoUrlCleaner.validateUrlUi(validationRequired, etUrl, getContext(), false);
    }


    public void setProgressBarVisible(boolean visible) {
        // INVISIBLE keeps the bar's space in the layout, so showing or hiding it does not shift
        // other views.
        this.pbProgress.setVisibility(visible? VISIBLE : INVISIBLE);
    }


    // Internal helpers

    private String getSelectedScanAction() {
        // Profile wins over URL if both are checked, and private is the fallback when neither is.
        if (rbProfile.isChecked())
            return "profile";
        if (rbUrl.isChecked())
            return "url";
        return "private";
    }

}
