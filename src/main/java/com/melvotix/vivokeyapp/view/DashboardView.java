/*
 * Dashboard header layout that shows the stored user's name and avatar and forwards taps to a
 * Delegate. After inflation it binds its views and reads the profile from VivoPrefs, and
 * profileChanged repeats that read. Its tap handlers are called by the binding's click listeners
 * and reach the delegate set through setDelegate.
 */
package com.melvotix.vivokeyapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melvotix.vivokeyapp.Pic;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.UserDetailsUtils;
import com.melvotix.vivokeyapp.VivoPrefs;

import org.json.JSONObject;

public class DashboardView extends RelativeLayout {

  public ImageView logo;
  public ProgressBar progressBar;
  public ImageView ivAvatar;
  TextView tvName;
  public ImageView devMenu;
  private Delegate delegate = null;

  public DashboardView(Context context) {
    super(context);
  }

  public DashboardView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public DashboardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    ButterKnife.bind(this);
    setProfileInformation();
  }

  /**
   * A null name shows as empty text, and the placeholder mipmap is used whenever Pic reports no
   * full avatar, so values from an earlier profile are always overwritten.
   */
  private void setProfileInformation() {

    VivoPrefs prefs = VivoPrefs.get(getContext());
    JSONObject userDetails = prefs.getUserDetails();
    String name = UserDetailsUtils.getName(userDetails);
    if (name != null) {
      tvName.setText(name);
    } else {
      tvName.setText("");
    }

    if (Pic.fullAvatarExists(getContext())) {
      Pic.displayScaledPicAsync(getContext(), this, ivAvatar, "avatar");
    } else {
      ivAvatar.setImageResource(R.mipmap.avatar_placeholder);
    }
  }

  public void setDelegate(Delegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Name and avatar taps both lead to editProfile, and each is ignored while no delegate is set.
   */
  public void namePressed() {
    if (delegate != null) {
      delegate.editProfile();
    }
  }

  public void avatarPressed() {
    if (delegate != null) {
      delegate.editProfile();
    }
  }

  public void scanQrCode() {
    if (delegate != null) {
      delegate.scanQrCode();
    }
  }

  public void showIndeterminateProgress(boolean show) {
    progressBar.setVisibility(show ? VISIBLE : INVISIBLE);
  }

  /**
   * Passes the dev-menu button as the anchor view for the delegate's menu; showAdminMenu likewise
   * anchors to the logo.
   */
  public void showDevMenu() {
    delegate.showDevMenu(devMenu);
  }

  public void showAdminMenu() {
    delegate.showAdminMenu(logo);
  }

  public void profileChanged() {
    setProfileInformation();
  }

  /**
   * Callbacks for the dashboard's tap targets; the two menu methods receive the view to anchor on.
   */
  public interface Delegate {
    void editProfile();
    void scanQrCode();
    void addTag();

    void showDevMenu(View anchor);
    void showAdminMenu(View anchor);
  }
}
