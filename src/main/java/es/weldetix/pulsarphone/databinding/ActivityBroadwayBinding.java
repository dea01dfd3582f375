/*
 * Holds typed references to the views of the activity_broadway layout, so callers reach them as
 * fields instead of repeating findViewById calls. Either inflate overload builds the tree from
 * R.layout.activity_broadway and hands its root to bind. bind looks up every required child by id
 * and only then calls the private constructor. A missing child stops bind with a
 * NullPointerException that names its id, so a returned binding has every field set. The fields
 * are final, so a newly inflated tree needs a new binding.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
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

/**
 * Each public field is one child of the root and is set once, in the constructor, after bind has
 * found it; the root is kept private and exposed through getRoot.
 */
public final class ActivityBroadwayBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView broadwayAppTitle;

  @NonNull
  public final WebView broadwayWebView;

  @NonNull
  public final ImageButton btnCloseBroadway;

  @NonNull
  public final ImageButton btnCloseInputBar;

  @NonNull
  public final ImageButton btnSendText;

  @NonNull
  public final ImageButton btnToggleKeyboard;

  @NonNull
  public final ImageButton btnToggleMode;

  @NonNull
  public final ImageButton btnToggleZoom;

  @NonNull
  public final EditText etNativeInput;

  @NonNull
  public final MaterialCardView floatingBar;

  @NonNull
  public final TextView loadingAppSubtitle;

  @NonNull
  public final TextView loadingAppTitle;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final MaterialCardView nativeInputBar;

  /**
   * Private so that every instance passes through bind, which has already checked each argument
   * for null; the constructor only stores them.
   */
  private ActivityBroadwayBinding(@NonNull FrameLayout rootView, @NonNull TextView broadwayAppTitle,
      @NonNull WebView broadwayWebView, @NonNull ImageButton btnCloseBroadway,
      @NonNull ImageButton btnCloseInputBar, @NonNull ImageButton btnSendText,
      @NonNull ImageButton btnToggleKeyboard, @NonNull ImageButton btnToggleMode,
      @NonNull ImageButton btnToggleZoom, @NonNull EditText etNativeInput,
      @NonNull MaterialCardView floatingBar, @NonNull TextView loadingAppSubtitle,
      @NonNull TextView loadingAppTitle, @NonNull LinearLayout loadingLayout,
      @NonNull MaterialCardView nativeInputBar) {
    this.rootView = rootView;
    this.broadwayAppTitle = broadwayAppTitle;
    this.broadwayWebView = broadwayWebView;
    this.btnCloseBroadway = btnCloseBroadway;
    this.btnCloseInputBar = btnCloseInputBar;
    this.btnSendText = btnSendText;
    this.btnToggleKeyboard = btnToggleKeyboard;
    this.btnToggleMode = btnToggleMode;
    this.btnToggleZoom = btnToggleZoom;
    this.etNativeInput = etNativeInput;
    this.floatingBar = floatingBar;
    this.loadingAppSubtitle = loadingAppSubtitle;
    this.loadingAppTitle = loadingAppTitle;
    this.loadingLayout = loadingLayout;
    this.nativeInputBar = nativeInputBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout that bind received, which is the top of the bound tree and the view
    // to place on screen.
    return rootView;
  }

  @NonNull
  public static ActivityBroadwayBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so nothing is attached and the root's layout_* attributes from the XML
    // are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBroadwayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so inflate returns the layout root itself rather than the
    // parent, which is what bind and its cast need; any attaching is done by addView below.
    View root = inflater.inflate(R.layout.activity_broadway, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true, since a null parent throws
      // NullPointerException here before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBroadwayBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // Only the first missing view is reported. If both btnSendText and etNativeInput were absent,
    // the message would name btnSendText because it is checked earlier.
    missingId: {
      id = R.id.broadwayAppTitle;
      // findChildViewById returns null when no view with this id exists under rootView, and that
      // null sends control to the error path below the block.
      TextView broadwayAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (broadwayAppTitle == null) {
        break missingId;
      }

      id = R.id.broadwayWebView;
      WebView broadwayWebView = ViewBindings.findChildViewById(rootView, id);
      if (broadwayWebView == null) {
        break missingId;
      }

      id = R.id.btnCloseBroadway;
      ImageButton btnCloseBroadway = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseBroadway == null) {
        break missingId;
      }

      id = R.id.btnCloseInputBar;
      ImageButton btnCloseInputBar = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseInputBar == null) {
        break missingId;
      }

      id = R.id.btnSendText;
      ImageButton btnSendText = ViewBindings.findChildViewById(rootView, id);
      if (btnSendText == null) {
        break missingId;
      }

      id = R.id.btnToggleKeyboard;
      ImageButton btnToggleKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleKeyboard == null) {
        break missingId;
      }

      id = R.id.btnToggleMode;
      ImageButton btnToggleMode = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleMode == null) {
        break missingId;
      }

      id = R.id.btnToggleZoom;
      ImageButton btnToggleZoom = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleZoom == null) {
        break missingId;
      }

      id = R.id.etNativeInput;
      EditText etNativeInput = ViewBindings.findChildViewById(rootView, id);
      if (etNativeInput == null) {
        break missingId;
      }

      id = R.id.floatingBar;
      MaterialCardView floatingBar = ViewBindings.findChildViewById(rootView, id);
      if (floatingBar == null) {
        break missingId;
      }

      id = R.id.loadingAppSubtitle;
      TextView loadingAppSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingAppSubtitle == null) {
        break missingId;
      }

      id = R.id.loadingAppTitle;
      TextView loadingAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingAppTitle == null) {
        break missingId;
      }

      id = R.id.loadingLayout;
      LinearLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.nativeInputBar;
      MaterialCardView nativeInputBar = ViewBindings.findChildViewById(rootView, id);
      if (nativeInputBar == null) {
        break missingId;
      }

      // The cast expects the layout root to be a FrameLayout; a root of another type fails here
      // with ClassCastException instead of the missing-view message.
      return new ActivityBroadwayBinding((FrameLayout) rootView, broadwayAppTitle, broadwayWebView,
          btnCloseBroadway, btnCloseInputBar, btnSendText, btnToggleKeyboard, btnToggleMode,
          btnToggleZoom, etNativeInput, floatingBar, loadingAppSubtitle, loadingAppTitle,
          loadingLayout, nativeInputBar);
    }
    // Turns the numeric id into its full resource name, such as
    // es.weldetix.pulsarphone:id/broadwayWebView, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so id always holds a real lookup target at this point.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
