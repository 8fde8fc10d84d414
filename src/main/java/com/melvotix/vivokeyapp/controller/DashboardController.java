/*
 * Main screen once logged in: its view reports user actions through DashboardView.Delegate, and
 * this controller turns them into router pushes or calls on the AppEventsDelegate set by
 * withAppEventsDelegate. The profile settings and admin news pages are pushed with vertical
 * transitions for both push and pop. The admin menu is built from the capabilities found in the
 * stored user details.
 */
package com.melvotix.vivokeyapp.controller;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.bluelinelabs.conductor.Controller;
import com.bluelinelabs.conductor.RouterTransaction;
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler;
import com.melvotix.vivokeyapp.AppEventsDelegate;
import com.melvotix.vivokeyapp.R;
import com.melvotix.vivokeyapp.UserDetailsUtils;
import com.melvotix.vivokeyapp.view.DashboardView;

import java.util.Set;

public class DashboardController extends Controller
  implements VivoController, DashboardView.Delegate {

  private static final String TAG = "Dashboard";
  private DashboardView view;
  /**
   * Only scanQrCode checks this for null; the dev menu, admin menu and pushed pages use it as set.
   */
  private AppEventsDelegate appEvents = null;

  /**
   * Item ID given to the admin menu entry and matched by AdminMenuClickListener.
   */
  private static final int ADMIN_MENU_SEND_NEWS_NOTIFICATION = 1;

  @Override
  protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
    view = (DashboardView)inflater.inflate(R.layout.dashboard, container, false);
    view.setDelegate(this);
    return view;
  }

  public DashboardController withAppEventsDelegate(AppEventsDelegate appEvents) {
    this.appEvents = appEvents;
    return this;
  }

  @Override public LoginThreadBehaviour loginThreadBehaviour() {
    return LoginThreadBehaviour.LOGIN_THREAD_ENABLED;
  }

  private void showIndeterminateProgress(final boolean show) {
    // getActivity() is not checked here, so this must only be called while attached.
    Activity activity = getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        view.showIndeterminateProgress(show);
      }
    });
  }

  public void profileChanged() {
    view.profileChanged();
  }

  @Override public void editProfile() {
    getRouter().pushController(RouterTransaction.with(
      new SettingsController().withAppEventsDelegate(appEvents))
      .pushChangeHandler(new VerticalChangeHandler()).popChangeHandler(new VerticalChangeHandler()));
  }

  @Override public void scanQrCode() {
    if (appEvents != null) {
      appEvents.scanQrCodeRequested();
    }
  }

  @Override public void addTag() {
    Log.w(TAG, "addTag: unimplemented");
  }

  @Override public void showDevMenu(View anchor) {
    appEvents.showDevMenu(anchor);
  }

  @Override public void showAdminMenu(View anchor) {
    Set<String> capabilities =
      UserDetailsUtils.getAdminCapabilities(appEvents.getPrefs().getUserDetails());
    // With no capabilities no menu is shown; with capabilities but none of the known ones, an
    // empty popup is still shown.
    if (!capabilities.isEmpty()) {
      Context context = getApplicationContext();
      PopupMenu popup = new PopupMenu(context, anchor);
      Menu menu = popup.getMenu();
      // Each known capability string adds its own entry; only send_news_notifications has one.
      if (capabilities.contains("send_news_notifications")) {
        menu.add(0, ADMIN_MENU_SEND_NEWS_NOTIFICATION, 0, "Send notification");
      }
      popup.setOnMenuItemClickListener(new AdminMenuClickListener());
      popup.show();
    }
  }

  private class AdminMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    @Override public boolean onMenuItemClick(MenuItem item) {
      switch (item.getItemId()) {
        case ADMIN_MENU_SEND_NEWS_NOTIFICATION:
          getRouter().pushController(RouterTransaction.with(new AdminSendNewsController()
            .withAppEventsDelegate(appEvents))
            .pushChangeHandler(new VerticalChangeHandler())
            .popChangeHandler(new VerticalChangeHandler()));
          break;
      }
      // Returns false in every case, including after pushing the admin page.
      return false;
    }
  }

}
