/*
 * Inflates or wraps the item_saved_device layout and exposes its alias and IP texts, device icon,
 * active badge with its text, and connect, delete and reload buttons. inflate passes the new view
 * to bind, which finds each child by id in a fixed order. The private constructor runs only once
 * every lookup has returned a view. The first absent id aborts bind with a NullPointerException
 * carrying its resource name. cardDeviceItem is not a child but the root card itself, so it and
 * getRoot return the same object.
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
import com.google.android.material.card.MaterialCardView;

import es.weldetix.pulsarphone.R;

public final class ItemSavedDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout badgeActiveDevice;

  @NonNull
  public final MaterialButton btnConnectThisDevice;

  @NonNull
  public final MaterialButton btnDeleteDevice;

  @NonNull
  public final MaterialButton btnReloadDevice;

  /**
   * Refers to the root card, not to a child view; see bind.
   */
  @NonNull
  public final MaterialCardView cardDeviceItem;

  @NonNull
  public final ImageView ivDeviceIcon;

  @NonNull
  public final TextView tvActiveBadgeText;

  @NonNull
  public final TextView tvDeviceAlias;

  @NonNull
  public final TextView tvDeviceIp;

  /**
   * Private so that instances come only from bind, which passes the root twice: once as rootView
   * and once as cardDeviceItem.
   */
  private ItemSavedDeviceBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout badgeActiveDevice, @NonNull MaterialButton btnConnectThisDevice,
      @NonNull MaterialButton btnDeleteDevice, @NonNull MaterialButton btnReloadDevice,
      @NonNull MaterialCardView cardDeviceItem, @NonNull ImageView ivDeviceIcon,
      @NonNull TextView tvActiveBadgeText, @NonNull TextView tvDeviceAlias,
      @NonNull TextView tvDeviceIp) {
    this.rootView = rootView;
    this.badgeActiveDevice = badgeActiveDevice;
    this.btnConnectThisDevice = btnConnectThisDevice;
    this.btnDeleteDevice = btnDeleteDevice;
    this.btnReloadDevice = btnReloadDevice;
    this.cardDeviceItem = cardDeviceItem;
    this.ivDeviceIcon = ivDeviceIcon;
    this.tvActiveBadgeText = tvActiveBadgeText;
    this.tvDeviceAlias = tvDeviceAlias;
    this.tvDeviceIp = tvDeviceIp;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSavedDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSavedDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params only. Attaching is done below when attachToParent is true,
    // and a null parent then fails at addView.
    View root = inflater.inflate(R.layout.item_saved_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSavedDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is assigned before its lookup so that, after a break, id still names the view that
    // was missing.
    missingId: {
      id = R.id.badgeActiveDevice;
      LinearLayout badgeActiveDevice = ViewBindings.findChildViewById(rootView, id);
      if (badgeActiveDevice == null) {
        break missingId;
      }

      id = R.id.btnConnectThisDevice;
      MaterialButton btnConnectThisDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectThisDevice == null) {
        break missingId;
      }

      id = R.id.btnDeleteDevice;
      MaterialButton btnDeleteDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteDevice == null) {
        break missingId;
      }

      id = R.id.btnReloadDevice;
      MaterialButton btnReloadDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnReloadDevice == null) {
        break missingId;
      }

      // cardDeviceItem is not looked up, because findChildViewById searches only below rootView.
      // The root is cast instead, and a root of another type throws ClassCastException here.
      MaterialCardView cardDeviceItem = (MaterialCardView) rootView;

      id = R.id.ivDeviceIcon;
      ImageView ivDeviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDeviceIcon == null) {
        break missingId;
      }

      id = R.id.tvActiveBadgeText;
      TextView tvActiveBadgeText = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveBadgeText == null) {
        break missingId;
      }

      id = R.id.tvDeviceAlias;
      TextView tvDeviceAlias = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceAlias == null) {
        break missingId;
      }

      id = R.id.tvDeviceIp;
      TextView tvDeviceIp = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIp == null) {
        break missingId;
      }

      return new ItemSavedDeviceBinding((MaterialCardView) rootView, badgeActiveDevice,
          btnConnectThisDevice, btnDeleteDevice, btnReloadDevice, cardDeviceItem, ivDeviceIcon,
          tvActiveBadgeText, tvDeviceAlias, tvDeviceIp);
    }
    // For example, with the four buttons found but ivDeviceIcon absent, the block exits at that
    // check, id holds R.id.ivDeviceIcon, and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
