/*
 * Wires DashboardView to its layout. It assigns the progress bar, dev-menu button, logo, avatar
 * and name views to the target's fields, and installs click listeners that call the matching
 * target methods. The QR-code button gets only a listener and no field. Each clickable view is
 * also kept in a private field so unbind can detach its listener after nulling the target fields.
 * Unbind works once and throws on a repeat.
 */
package com.melvotix.vivokeyapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melvotix.vivokeyapp.R;

public class DashboardView_ViewBinding implements Unbinder {
  private DashboardView target;

  /**
   * Kept so unbind can remove listeners without going through the target's fields; bQrcodeView has
   * no target field at all.
   */
  private View bSecretDevMenuView;
  private View ivLogoView;
  private View ivAvatarView;
  private View tvNameView;
  private View bQrcodeView;

  public DashboardView_ViewBinding(DashboardView target) {
    this(target, target);
  }

  public DashboardView_ViewBinding(final DashboardView target, View source) {
    this.target = target;

    View view;
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.profileProgressBar, "field 'progressBar'", ProgressBar.class);
    // Lookup and type cast are split so the same view serves as both the field and the click
    // source, and the description string names both for the error message.
    view = Utils.findRequiredView(source, R.id.b_secret_dev_menu, "field 'devMenu' and method 'showDevMenu'");
    target.devMenu = Utils.castView(view, R.id.b_secret_dev_menu, "field 'devMenu'", ImageView.class);
    bSecretDevMenuView = view;
    // ButterKnife's debouncing listener drops clicks that follow another too quickly, so a rapid
    // double tap does not trigger showDevMenu twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDevMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivLogo, "field 'logo' and method 'showAdminMenu'");
    target.logo = Utils.castView(view, R.id.ivLogo, "field 'logo'", ImageView.class);
    ivLogoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAdminMenu();
      }
    });
    view = Utils.findRequiredView(source, R.id.ivAvatar, "field 'ivAvatar' and method 'avatarPressed'");
    target.ivAvatar = Utils.castView(view, R.id.ivAvatar, "field 'ivAvatar'", ImageView.class);
    ivAvatarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.avatarPressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_name, "field 'tvName' and method 'namePressed'");
    target.tvName = Utils.castView(view, R.id.tv_name, "field 'tvName'", TextView.class);
    tvNameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.namePressed();
      }
    });
    view = Utils.findRequiredView(source, R.id.b_qrcode, "method 'scanQrCode'");
    bQrcodeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.scanQrCode();
      }
    });
  }

  @Override
  public void unbind() {
    DashboardView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
    target.devMenu = null;
    target.logo = null;
    target.ivAvatar = null;
    target.tvName = null;

    // Removing each listener drops the anonymous classes' captured reference to the target, so
    // these views no longer keep the dashboard reachable.
    bSecretDevMenuView.setOnClickListener(null);
    bSecretDevMenuView = null;
    ivLogoView.setOnClickListener(null);
    ivLogoView = null;
    ivAvatarView.setOnClickListener(null);
    ivAvatarView = null;
    tvNameView.setOnClickListener(null);
    tvNameView = null;
    bQrcodeView.setOnClickListener(null);
    bQrcodeView = null;
  }
}
