/*
 * Binds the activity_file_received layout, whose LinearLayout root holds two MaterialButtons and
 * four TextViews. inflate creates the tree and passes it to bind. bind checks each child by id and
 * builds the binding only when all six exist; otherwise it throws a NullPointerException naming
 * the first absent id.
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

import es.weldetix.pulsarphone.R;

public final class ActivityFileReceivedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnOpen;

  @NonNull
  public final TextView tvFileDetails;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reached only from bind, so every argument is already known to be non-null.
   */
  private ActivityFileReceivedBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnOpen,
      @NonNull TextView tvFileDetails, @NonNull TextView tvFileName, @NonNull TextView tvSender,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnOpen = btnOpen;
    this.tvFileDetails = tvFileDetails;
    this.tvFileName = tvFileName;
    this.tvSender = tvSender;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFileReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's layout_* attributes are not applied
    // against a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFileReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false because with true inflate would return the parent instead of the
    // layout root; the addView below does the attaching, so bind always receives the root.
    View root = inflater.inflate(R.layout.activity_file_received, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFileReceivedBinding bind(@NonNull View rootView) {
    // Keeps the id being looked up so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first null. If tvFileName is missing, tvSender
    // and tvTitle are never looked up and id still holds R.id.tvFileName.
    missingId: {
      id = R.id.btnClose;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnOpen;
      MaterialButton btnOpen = ViewBindings.findChildViewById(rootView, id);
      if (btnOpen == null) {
        break missingId;
      }

      id = R.id.tvFileDetails;
      TextView tvFileDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvFileDetails == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvSender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // ClassCastException results here if the layout root is not a LinearLayout.
      return new ActivityFileReceivedBinding((LinearLayout) rootView, btnClose, btnOpen,
          tvFileDetails, tvFileName, tvSender, tvTitle);
    }
    // Reports the full resource name, for example es.weldetix.pulsarphone:id/btnOpen.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
