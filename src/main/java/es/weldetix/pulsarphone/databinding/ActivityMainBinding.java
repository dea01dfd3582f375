/*
 * Binds the activity_main layout, a CoordinatorLayout root holding an app bar, a toolbar, bottom
 * navigation, a content frame and three tabs. Each tab is found as a plain View and wrapped at
 * once in its own binding class through that class's bind, so the tab's views are reached through
 * the nested binding. Each tab also has a separate FrameLayout container field. A missing child
 * stops bind with a NullPointerException naming its id.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import es.weldetix.pulsarphone.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final FrameLayout mainContentFrame;

  /**
   * Holds a nested binding rather than a View; it is built from the view with id tabApps.
   */
  @NonNull
  public final ViewTabAppsBinding tabApps;

  @NonNull
  public final FrameLayout tabAppsContainer;

  @NonNull
  public final ViewTabDevicesBinding tabDevices;

  @NonNull
  public final FrameLayout tabDevicesContainer;

  @NonNull
  public final ViewTabToolsBinding tabTools;

  @NonNull
  public final FrameLayout tabToolsContainer;

  @NonNull
  public final MaterialToolbar topAppBar;

  /**
   * Private; bind supplies every argument after checking it, including the three nested bindings.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull BottomNavigationView bottomNavigation,
      @NonNull FrameLayout mainContentFrame, @NonNull ViewTabAppsBinding tabApps,
      @NonNull FrameLayout tabAppsContainer, @NonNull ViewTabDevicesBinding tabDevices,
      @NonNull FrameLayout tabDevicesContainer, @NonNull ViewTabToolsBinding tabTools,
      @NonNull FrameLayout tabToolsContainer, @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomNavigation = bottomNavigation;
    this.mainContentFrame = mainContentFrame;
    this.tabApps = tabApps;
    this.tabAppsContainer = tabAppsContainer;
    this.tabDevices = tabDevices;
    this.tabDevicesContainer = tabDevicesContainer;
    this.tabTools = tabTools;
    this.tabToolsContainer = tabToolsContainer;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the tree is built detached, and the root's layout_* attributes are not
    // resolved against a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached so that the returned View is the layout root, which bind and its
    // cast to CoordinatorLayout expect; with attach true, inflate would return the parent instead.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A non-null parent is needed when attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // A break leaves id on the first child not found, and the children after it are not checked.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.mainContentFrame;
      FrameLayout mainContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (mainContentFrame == null) {
        break missingId;
      }

      id = R.id.tabApps;
      // Looked up as a plain View because only the nested binding needs its concrete type; a null
      // result still counts as missing.
      View tabApps = ViewBindings.findChildViewById(rootView, id);
      if (tabApps == null) {
        break missingId;
      }
      // If this nested bind throws, that exception leaves this method directly and the
      // missing-view message below is not used.
      ViewTabAppsBinding binding_tabApps = ViewTabAppsBinding.bind(tabApps);

      id = R.id.tabAppsContainer;
      FrameLayout tabAppsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabAppsContainer == null) {
        break missingId;
      }

      id = R.id.tabDevices;
      View tabDevices = ViewBindings.findChildViewById(rootView, id);
      if (tabDevices == null) {
        break missingId;
      }
      ViewTabDevicesBinding binding_tabDevices = ViewTabDevicesBinding.bind(tabDevices);

      id = R.id.tabDevicesContainer;
      FrameLayout tabDevicesContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabDevicesContainer == null) {
        break missingId;
      }

      id = R.id.tabTools;
      View tabTools = ViewBindings.findChildViewById(rootView, id);
      if (tabTools == null) {
        break missingId;
      }
      ViewTabToolsBinding binding_tabTools = ViewTabToolsBinding.bind(tabTools);

      id = R.id.tabToolsContainer;
      FrameLayout tabToolsContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabToolsContainer == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the layout root is not a CoordinatorLayout.
      return new ActivityMainBinding((CoordinatorLayout) rootView, appBarLayout, bottomNavigation,
          mainContentFrame, binding_tabApps, tabAppsContainer, binding_tabDevices,
          tabDevicesContainer, binding_tabTools, tabToolsContainer, topAppBar);
    }
    // Turns id into its full resource name, such as es.weldetix.pulsarphone:id/tabDevices, so the
    // message says which view is absent rather than giving a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
