/*
 * Inflates the dialog_restricted_permission layout, or wraps one already inflated, and returns
 * typed references to its title, message, icon and three buttons. Both inflate overloads end in
 * bind, which looks up each child by id and only then calls the private constructor. An instance
 * therefore exists only when every listed view was found. A failed lookup stops bind with a
 * NullPointerException naming the missing id, and the root must be a LinearLayout because bind
 * casts it.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import es.weldetix.pulsarphone.R;

public final class DialogRestrictedPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSecondary;

  @NonNull
  public final MaterialButton btnStep1;

  @NonNull
  public final MaterialButton btnStep2;

  @NonNull
  public final ImageView ivDialogIcon;

  @NonNull
  public final TextView tvDialogMessage;

  @NonNull
  public final TextView tvDialogTitle;

  /**
   * Private so that instances come only from bind, after every child lookup has returned non-null.
   */
  private DialogRestrictedPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSecondary, @NonNull MaterialButton btnStep1,
      @NonNull MaterialButton btnStep2, @NonNull ImageView ivDialogIcon,
      @NonNull TextView tvDialogMessage, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnSecondary = btnSecondary;
    this.btnStep1 = btnStep1;
    this.btnStep2 = btnStep2;
    this.ivDialogIcon = ivDialogIcon;
    this.tvDialogMessage = tvDialogMessage;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRestrictedPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRestrictedPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater take layout params from it without
    // attaching. Attachment is done by hand just below, so bind always receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_restricted_permission, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRestrictedPermissionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup, so a break out of this block leaves id naming the
    // first view, in this order, that was not found.
    missingId: {
      id = R.id.btnSecondary;
      MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.btnStep1;
      MaterialButton btnStep1 = ViewBindings.findChildViewById(rootView, id);
      if (btnStep1 == null) {
        break missingId;
      }

      id = R.id.btnStep2;
      MaterialButton btnStep2 = ViewBindings.findChildViewById(rootView, id);
      if (btnStep2 == null) {
        break missingId;
      }

      id = R.id.ivDialogIcon;
      ImageView ivDialogIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDialogIcon == null) {
        break missingId;
      }

      id = R.id.tvDialogMessage;
      TextView tvDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogMessage == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      return new DialogRestrictedPermissionBinding((LinearLayout) rootView, btnSecondary, btnStep1,
          btnStep2, ivDialogIcon, tvDialogMessage, tvDialogTitle);
    }
    // For example, if tvDialogMessage is absent, id still holds R.id.tvDialogMessage and the
    // exception text ends with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
