/*
 * Binds the activity_desktop_stream layout. inflate builds the tree, and bind finds seven children
 * by id in a fixed order before the private constructor stores them with the FrameLayout root. Any
 * missing child stops bind with a NullPointerException that names its id, so a returned binding
 * never has a null field.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import es.weldetix.pulsarphone.R;

public final class ActivityDesktopStreamBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBackStream;

  @NonNull
  public final ImageButton btnSelectMonitor;

  @NonNull
  public final WebView desktopWebView;

  @NonNull
  public final LinearLayout streamLoadingLayout;

  @NonNull
  public final MaterialCardView streamTopBar;

  @NonNull
  public final TextView tvStreamLoading;

  @NonNull
  public final TextView tvStreamTitle;

  /**
   * Only bind calls this, after every argument has been found, so the constructor stores them
   * without further checks.
   */
  private ActivityDesktopStreamBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBackStream, @NonNull ImageButton btnSelectMonitor,
      @NonNull WebView desktopWebView, @NonNull LinearLayout streamLoadingLayout,
      @NonNull MaterialCardView streamTopBar, @NonNull TextView tvStreamLoading,
      @NonNull TextView tvStreamTitle) {
    this.rootView = rootView;
    this.btnBackStream = btnBackStream;
    this.btnSelectMonitor = btnSelectMonitor;
    this.desktopWebView = desktopWebView;
    this.streamLoadingLayout = streamLoadingLayout;
    this.streamTopBar = streamTopBar;
    this.tvStreamLoading = tvStreamLoading;
    this.tvStreamTitle = tvStreamTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDesktopStreamBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no attaching and no parent-based layout parameters for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDesktopStreamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the tree detached even when a parent is given; the parent
    // only shapes the root's layout parameters, and inflate returns the root that bind expects.
    View root = inflater.inflate(R.layout.activity_desktop_stream, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDesktopStreamBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // Once a lookup fails, later views are not checked. With btnSelectMonitor and tvStreamTitle
    // both missing, only btnSelectMonitor appears in the message.
    missingId: {
      id = R.id.btnBackStream;
      ImageButton btnBackStream = ViewBindings.findChildViewById(rootView, id);
      if (btnBackStream == null) {
        break missingId;
      }

      id = R.id.btnSelectMonitor;
      ImageButton btnSelectMonitor = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectMonitor == null) {
        break missingId;
      }

      id = R.id.desktopWebView;
      WebView desktopWebView = ViewBindings.findChildViewById(rootView, id);
      if (desktopWebView == null) {
        break missingId;
      }

      id = R.id.streamLoadingLayout;
      LinearLayout streamLoadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (streamLoadingLayout == null) {
        break missingId;
      }

      id = R.id.streamTopBar;
      MaterialCardView streamTopBar = ViewBindings.findChildViewById(rootView, id);
      if (streamTopBar == null) {
        break missingId;
      }

      id = R.id.tvStreamLoading;
      TextView tvStreamLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamLoading == null) {
        break missingId;
      }

      id = R.id.tvStreamTitle;
      TextView tvStreamTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvStreamTitle == null) {
        break missingId;
      }

      // Casting fails with ClassCastException if the layout root is not a FrameLayout.
      return new ActivityDesktopStreamBinding((FrameLayout) rootView, btnBackStream,
          btnSelectMonitor, desktopWebView, streamLoadingLayout, streamTopBar, tvStreamLoading,
          tvStreamTitle);
    }
    // Gives the message a readable name, such as es.weldetix.pulsarphone:id/desktopWebView, instead
    // of a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
