/*
 * Connects a SettingsVivoKeysEditView to its layout. The constructor looks up each view by id,
 * stores it in the matching field of the edit view, and attaches listeners that forward focus
 * changes on the URL field and clicks on the radio buttons, summary label, arrow, update, back and
 * clipboard controls to the view's handler methods. unbind nulls those fields, detaches every
 * listener and can run only once.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class SettingsVivoKeysEditView_ViewBinding implements Unbinder {
    private SettingsVivoKeysEditView target;

    /**
     * Every view that received a listener is kept here, including the back button and clipboard
     * icon that have no field on the edit view, so unbind can detach the listeners later.
     */
    private View etUrlView;
    private View rbPrivateView;
    private View rbProfileView;
    private View rbUrlView;
    private View tvScanActionView;
    private View ivScanActionConcertinaView;
    private View bUpdateView;
    private View bBackView;
    private View ivImplantUidClipboardView;

    public SettingsVivoKeysEditView_ViewBinding(SettingsVivoKeysEditView target) {
        // The edit view is both the binding target and the root searched for ids.
        this(target, target);
    }

    public SettingsVivoKeysEditView_ViewBinding(final SettingsVivoKeysEditView target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails with an exception naming the field or method when the id is
        // absent, so the layout must contain every id used here.
        target.tvAddedDate = Utils.findRequiredViewAsType(source, R.id.tv_added_date, "field 'tvAddedDate'", TextView.class);
        target.tvUid = Utils.findRequiredViewAsType(source, R.id.tv_et_uid, "field 'tvUid'", TextView.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.et_name, "field 'etName'", EditText.class);
        view = Utils.findRequiredView(source, R.id.et_url, "field 'etUrl' and method 'onUrlFocusChanged'");
        // castView checks the found view against the field type, failing if the layout uses a
        // different widget for this id.
        target.etUrl = Utils.castView(view, R.id.et_url, "field 'etUrl'", EditText.class);
        etUrlView = view;
        // Unlike the click handlers this listener is not debounced and forwards every focus
        // change, gain or loss.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                target.onUrlFocusChanged(hasFocus);
            }
        });
        target.pbProgress = Utils.findRequiredViewAsType(source, R.id.pbProgressBar, "field 'pbProgress'", ProgressBar.class);
        // All three scan action buttons share scanActionChanged; each click is forwarded right
        // away and quick repeat clicks are dropped by the debouncing listener.
        view = Utils.findRequiredView(source, R.id.rb_private, "field 'rbPrivate' and method 'scanActionChanged'");
        target.rbPrivate = Utils.castView(view, R.id.rb_private, "field 'rbPrivate'", RadioButton.class);
        rbPrivateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.scanActionChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.rb_profile, "field 'rbProfile' and method 'scanActionChanged'");
        target.rbProfile = Utils.castView(view, R.id.rb_profile, "field 'rbProfile'", RadioButton.class);
        rbProfileView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.scanActionChanged();
            }
        });
        view = Utils.findRequiredView(source, R.id.rb_url, "field 'rbUrl' and method 'scanActionChanged'");
        target.rbUrl = Utils.castView(view, R.id.rb_url, "field 'rbUrl'", RadioButton.class);
        rbUrlView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.scanActionChanged();
            }
        });
        // The summary label and the arrow below both call handlers that toggle the panel, so
        // either one opens or closes it.
        view = Utils.findRequiredView(source, R.id.tv_scan_action, "field 'tvScanAction' and method 'onScanActionClicked'");
        target.tvScanAction = Utils.castView(view, R.id.tv_scan_action, "field 'tvScanAction'", TextView.class);
        tvScanActionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onScanActionClicked();
            }
        });
        // The panel itself and the radio group get no listener; the edit view only resizes the one
        // and reads the other.
        target.rlConcertina = Utils.findRequiredViewAsType(source, R.id.rl_scan_action_concertina, "field 'rlConcertina'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_scan_action_concertina, "field 'ivScanActionConcertina' and method 'onScanActionToggleClicked'");
        target.ivScanActionConcertina = Utils.castView(view, R.id.iv_scan_action_concertina, "field 'ivScanActionConcertina'", ImageView.class);
        ivScanActionConcertinaView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onScanActionToggleClicked();
            }
        });
        target.rgScanAction = Utils.findRequiredViewAsType(source, R.id.rg_configure_spark_action, "field 'rgScanAction'", RadioGroup.class);
        // Update and back are bound the same way, but only the update button also fills a field;
        // the back button is kept just for unbinding.
        view = Utils.findRequiredView(source, R.id.b_update, "field 'bUpdate' and method 'onUpdateClicked'");
        target.bUpdate = Utils.castView(view, R.id.b_update, "field 'bUpdate'", Button.class);
        bUpdateView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUpdateClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.b_back, "method 'onBackClicked'");
        bBackView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackClicked();
            }
        });
        // The clipboard icon is bound for its click alone and forwards to
        // onUidClipboardIconClicked.
        view = Utils.findRequiredView(source, R.id.iv_implant_uid_clipboard, "method 'onUidClipboardIconClicked'");
        ivImplantUidClipboardView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onUidClipboardIconClicked();
            }
        });
    }

    @Override
    public void unbind() {
        SettingsVivoKeysEditView target = this.target;
        // A second call throws here because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Fields are nulled so the edit view stops referring to its widgets; it must not use them
        // after unbinding.
        target.tvAddedDate = null;
        target.tvUid = null;
        target.etName = null;
        target.etUrl = null;
        target.pbProgress = null;
        target.rbPrivate = null;
        target.rbProfile = null;
        target.rbUrl = null;
        target.tvScanAction = null;
        target.rlConcertina = null;
        target.ivScanActionConcertina = null;
        target.rgScanAction = null;
        target.bUpdate = null;

        // Each listener is removed before its view reference is dropped, so the widgets no longer
        // point back to the edit view.
        etUrlView.setOnFocusChangeListener(null);
        etUrlView = null;
        rbPrivateView.setOnClickListener(null);
        rbPrivateView = null;
        rbProfileView.setOnClickListener(null);
        rbProfileView = null;
        rbUrlView.setOnClickListener(null);
        rbUrlView = null;
        tvScanActionView.setOnClickListener(null);
        tvScanActionView = null;
        ivScanActionConcertinaView.setOnClickListener(null);
        ivScanActionConcertinaView = null;
        bUpdateView.setOnClickListener(null);
        bUpdateView = null;
        bBackView.setOnClickListener(null);
        bBackView = null;
        ivImplantUidClipboardView.setOnClickListener(null);
        ivImplantUidClipboardView = null;
    }
}
