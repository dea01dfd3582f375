/*
 * Inflates or wraps the apps tab. Its root is a SwipeRefreshLayout holding a search input with a
 * clear icon, a section title, a count label, an empty-state text and a RecyclerView. Callers
 * obtain the binding from inflate or bind. bind checks each child id in turn and builds the object
 * only when every one is present. swipeRefresh is the root itself rather than a found child, so it
 * and getRoot refer to the same layout.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import es.weldetix.pulsarphone.R;

public final class ViewTabAppsBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView appsCount;

  @NonNull
  public final RecyclerView appsRecyclerView;

  @NonNull
  public final ImageView btnClearSearch;

  @NonNull
  public final TextView emptyAppsText;

  @NonNull
  public final EditText searchAppsInput;

  @NonNull
  public final TextView sectionTitle;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private ViewTabAppsBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView appsCount,
      @NonNull RecyclerView appsRecyclerView, @NonNull ImageView btnClearSearch,
      @NonNull TextView emptyAppsText, @NonNull EditText searchAppsInput,
      @NonNull TextView sectionTitle, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.appsCount = appsCount;
    this.appsRecyclerView = appsRecyclerView;
    this.btnClearSearch = btnClearSearch;
    this.emptyAppsText = emptyAppsText;
    this.searchAppsInput = searchAppsInput;
    this.sectionTitle = sectionTitle;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTabAppsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTabAppsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The root is added to it below on request, so bind
    // always receives the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.view_tab_apps, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTabAppsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in field order, and each stores its id first. The first null breaks out with id
    // still pointing at that view.
    missingId: {
      id = R.id.appsCount;
      TextView appsCount = ViewBindings.findChildViewById(rootView, id);
      if (appsCount == null) {
        break missingId;
      }

      id = R.id.appsRecyclerView;
      RecyclerView appsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (appsRecyclerView == null) {
        break missingId;
      }

      id = R.id.btnClearSearch;
      ImageView btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.emptyAppsText;
      TextView emptyAppsText = ViewBindings.findChildViewById(rootView, id);
      if (emptyAppsText == null) {
        break missingId;
      }

      id = R.id.searchAppsInput;
      EditText searchAppsInput = ViewBindings.findChildViewById(rootView, id);
      if (searchAppsInput == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      // Taken from the root by cast, since findChildViewById looks only below rootView and cannot
      // return the root itself. A root of any other class throws ClassCastException.
      SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView;

      return new ViewTabAppsBinding((SwipeRefreshLayout) rootView, appsCount, appsRecyclerView,
          btnClearSearch, emptyAppsText, searchAppsInput, sectionTitle, swipeRefresh);
    }
    // For example, a layout lacking searchAppsInput passes the first four checks and breaks at the
    // fifth. The message then carries the resource name of R.id.searchAppsInput.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
