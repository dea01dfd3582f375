/*
 * Binds the activity_share layout, a LinearLayout root holding a MaterialButton, a
 * LinearProgressIndicator and two TextViews. inflate builds the tree, and bind finds those four
 * children by id before the private constructor stores them. The first child not found makes bind
 * throw a NullPointerException naming it.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import es.weldetix.pulsarphone.R;

public final class ActivityShareBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancelShare;

  @NonNull
  public final LinearProgressIndicator shareProgress;

  @NonNull
  public final TextView shareSubtitle;

  @NonNull
  public final TextView shareTitle;

  /**
   * Called only from bind, with arguments that have all passed the null checks.
   */
  private ActivityShareBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancelShare, @NonNull LinearProgressIndicator shareProgress,
      @NonNull TextView shareSubtitle, @NonNull TextView shareTitle) {
    this.rootView = rootView;
    this.btnCancelShare = btnCancelShare;
    this.shareProgress = shareProgress;
    this.shareSubtitle = shareSubtitle;
    this.shareTitle = shareTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no attaching and no parent-based layout parameters for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that inflate returns the layout root itself, which bind then casts to
    // LinearLayout.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // If shareProgress is absent, the break leaves id on R.id.shareProgress, and the subtitle and
    // title are not searched.
    missingId: {
      id = R.id.btnCancelShare;
      MaterialButton btnCancelShare = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelShare == null) {
        break missingId;
      }

      id = R.id.shareProgress;
      LinearProgressIndicator shareProgress = ViewBindings.findChildViewById(rootView, id);
      if (shareProgress == null) {
        break missingId;
      }

      id = R.id.shareSubtitle;
      TextView shareSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (shareSubtitle == null) {
        break missingId;
      }

      id = R.id.shareTitle;
      TextView shareTitle = ViewBindings.findChildViewById(rootView, id);
      if (shareTitle == null) {
        break missingId;
      }

      // ClassCastException results here if the layout root is not a LinearLayout.
      return new ActivityShareBinding((LinearLayout) rootView, btnCancelShare, shareProgress,
          shareSubtitle, shareTitle);
    }
    // Names the view, for example es.weldetix.pulsarphone:id/shareProgress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
