/*
 * A scrolling settings form for creating or editing a CustomApp. Five text fields hold the app's
 * name, description, challenge message, redirect URL and callback URL, and a container below them
 * swaps between a create panel and an update panel. ButterKnife binds the fixed views once
 * inflation finishes, and its text-change hooks keep the create button's enabled state in step
 * with the name and redirect URL fields. setApp fills the form from a model and updateApp writes
 * the form back into that same model. Button presses go to an optional Delegate, and setApp must
 * run before showAlterAppUi or any create press, since both read the stored app.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.melvotix.vivokeyapp.CustomApp;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.VivoClipboard;

public class SettingsAddOrEditAppView extends ScrollView
{
    /**
     * ButterKnife assigns these in onFinishInflate, so they are null until then and nothing that
     * touches them can run earlier.
     */
    @BindView(R.id.b_back) public ImageButton ibBack;
    @BindView(R.id.pbProgressBar) public ProgressBar progressBar;
    @BindView(R.id.et_name) public EditText etName;
    @BindView(R.id.et_description) public EditText etDescription;
    @BindView(R.id.et_challenge_message) public EditText etChallengeMessage;
    @BindView(R.id.et_redirect_url) public EditText etRedirectUrl;
    @BindView(R.id.et_callback_url) public EditText etCallbackUrl;
    @BindView(R.id.ll_settings_add_or_edit_app_frag_container) public LinearLayout llFragContainer;


    /**
     * These are looked up by hand from whichever panel is shown, and the ones the other panel
     * lacks are set to null; updateButtons relies on a null bCreateApp to skip its check in update
     * mode.
     */
    public Button bCreateApp;
    public TextView tvAppId, tvAppSecret;
    /**
     * The panel now in the container; when this is non-null a panel was shown before, and only
     * then does a later swap fade in.
     */
    public View vFragChild;
    /**
     * Receives the user's actions; every call site checks for null, so presses are ignored until
     * setDelegate is called.
     */
    public interface Delegate
    {
        void onXPressed();
        void onCreatePressed();
        void onDeletePressed();
        void onUpdatePressed();
    }

    private Delegate delegate = null;


    /**
     * The model being edited; updateApp writes into this same object, so the caller sees the
     * changes without any return value.
     */
    private CustomApp app;

    public SettingsAddOrEditAppView(Context ctx)
    {
        super(ctx);
    }

    public SettingsAddOrEditAppView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    public SettingsAddOrEditAppView(Context ctx, AttributeSet attrs, int defStyleAttr)
    {
        super(ctx, attrs, defStyleAttr);
    }

    public SettingsAddOrEditAppView(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(ctx, attrs, defStyleAttr, defStyleRes);
    }

    public void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }


    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();
        // Binding here works because the child views exist only once the layout has been inflated.
        ButterKnife.bind(this);
    }

    /**
     * Null model fields are skipped and leave the field's current text in place, so a null
     * description keeps any earlier text rather than clearing it.
     */
    public void setApp(CustomApp app)
    {
        this.app = app;
        if (this.app.name != null)
        {
            this.etName.setText(this.app.name);
        }

        if (this.app.description != null)
        {
            this.etDescription.setText(this.app.description);
        }

        if (this.app.challengeMessage != null)
        {
            this.etChallengeMessage.setText(this.app.challengeMessage);
        }

        if (this.app.redirectUrl != null)
        {
            this.etRedirectUrl.setText(this.app.redirectUrl);
        }

        if (this.app.callbackUrl != null)
        {
            this.etCallbackUrl.setText(this.app.callbackUrl);
        }
    }


    // Copies the form fields back into the app being edited
    public void updateApp()
    {
        // Empty fields become empty strings, never null, so a field that setApp skipped for being
        // null comes back as "".
        this.app.name = this.etName.getText().toString();
        this.app.description = this.etDescription.getText().toString();
        this.app.challengeMessage = this.etChallengeMessage.getText().toString();
        this.app.redirectUrl = this.etRedirectUrl.getText().toString();
        this.app.callbackUrl = this.etCallbackUrl.getText().toString();
    }

    public void showNewAppUi()
    {
        // The update panel's text views are dropped so nothing keeps pointing at the panel about
        // to be removed.
        this.tvAppId = null;
        this.tvAppSecret = null;
        // Inflated with attachToRoot false so the layout params come from the container, while
        // addView below does the attaching.
        RelativeLayout rlChild = (RelativeLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.settings_add_or_edit_app_new_frag, this.llFragContainer, false);
        rlChild.findViewById(R.id.tv_what_is_this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
            }
        });

        this.bCreateApp = (Button)rlChild.findViewById(R.id.b_create);
        this.bCreateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The form is copied into the app before the delegate is told, so onCreatePressed
                // sees the latest text.
                updateApp();
                if (delegate != null)
                {
                    delegate.onCreatePressed();
                }
            }
        });
        this.llFragContainer.removeAllViews();
        this.llFragContainer.setVisibility(View.VISIBLE);
        // Only a swap from an earlier panel fades in, over 250 ms; the first panel appears without
        // animation.
        if (this.vFragChild != null)
        {
            AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
            inAnimation.setDuration(250);
            rlChild.startAnimation(inAnimation);
        }

        this.llFragContainer.addView(rlChild);
        this.vFragChild = rlChild;
        // Sets the new create button's starting state, since no text change has fired for it yet;
        // with an empty name it starts disabled.
        this.updateButtons();
    }


    public void showAlterAppUi()
    {
        // Nulled so updateButtons stops touching the create button that is about to be removed.
        this.bCreateApp = null;
        RelativeLayout rlChild = (RelativeLayout)LayoutInflater.from(this.getContext()).inflate(R.layout.settings_add_or_edit_app_update_frag, this.llFragContainer, false);
        rlChild.findViewById(R.id.b_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (delegate != null)
                {
                    delegate.onDeletePressed();
                }
            }
        });
        rlChild.findViewById(R.id.b_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                if (delegate != null)
                {
                    delegate.onUpdatePressed();
                }
            }
        });

        this.tvAppId = (TextView)rlChild.findViewById(R.id.tv_application_id);
        this.tvAppSecret = (TextView)rlChild.findViewById(R.id.tv_application_secret);
        // Reads this.app, so setApp must have run first.
        if (this.app.client_id != null)
        {
            this.tvAppId.setText(this.app.client_id);
        }

        if (this.app.client_secret != null)
        {
            this.tvAppSecret.setText(this.app.client_secret);
        }

        rlChild.findViewById(R.id.iv_application_id_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The listener reads app.client_id at click time, so it copies the field's current
                // value, not the value shown when the panel was built.
                VivoClipboard.copyToClipboard(getContext(), app.client_id);
            }
        });

        rlChild.findViewById(R.id.iv_application_secret_clipboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                VivoClipboard.copyToClipboard(getContext(), app.client_secret);
            }
        });

        this.llFragContainer.removeAllViews();
        this.llFragContainer.setVisibility(View.VISIBLE);
        this.llFragContainer.addView(rlChild);
        // This uses the same 250 ms fade as showNewAppUi. No updateButtons call follows, because
        // this panel has no create button.
        if (this.vFragChild != null)
        {
            AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
            inAnimation.setDuration(250);
            rlChild.startAnimation(inAnimation);
        }
        this.vFragChild = rlChild;
    }

    @OnClick(R.id.b_back)
    public void onCrossButtonPressed()
    {
        if (this.delegate != null)
        {
            this.delegate.onXPressed();
        }
    }

    public void showIndeterminateProgress(boolean show)
    {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
        // toggles.
        this.progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * All five watchers call updateButtons, though only the name and redirect URL lengths affect
     * it.
     */
    @OnTextChanged(value = R.id.et_name, callback = OnTextChanged.Callback.TEXT_CHANGED)
    protected void onNameChanged(Editable text)
    {
        this.updateButtons();
    }

    @OnTextChanged(value = R.id.et_description, callback = OnTextChanged.Callback.TEXT_CHANGED)
    protected void onDescriptionChanged(Editable text)
    {
        this.updateButtons();
    }

    @OnTextChanged(value = R.id.et_challenge_message, callback = OnTextChanged.Callback.TEXT_CHANGED)
    protected void onMessageChanged(Editable text)
    {
        this.updateButtons();
    }

    @OnTextChanged(value = R.id.et_callback_url, callback = OnTextChanged.Callback.TEXT_CHANGED)
    protected void onCallbackUrlChanged(Editable text)
    {
        this.updateButtons();
    }

    @OnTextChanged(value = R.id.et_redirect_url, callback = OnTextChanged.Callback.TEXT_CHANGED)
    protected void onRedirectUrlChanged(Editable text)
    {
        this.updateButtons();
    }

    private void updateButtons()
    {
        if (this.bCreateApp != null)
        {
            // With name "Demo" and an empty redirect URL the lengths are 4 and 0, so the button
            // stays disabled until both are non-empty; whitespace-only text counts as non-empty.
            this.bCreateApp.setEnabled((this.etName.length() != 0 && this.etRedirectUrl.length() != 0));
        }
    }

}
