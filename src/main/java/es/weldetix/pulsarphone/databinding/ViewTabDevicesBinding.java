/*
 * Inflates or wraps the devices tab. It has a SwipeRefreshLayout root containing a scan card,
 * alias, IP and token inputs with a connect button, and the containerSavedDevices LinearLayout.
 * inflate hands its result to bind, which resolves each child by id in a fixed order. The private
 * constructor is called only after every lookup has succeeded. A missing id ends bind with a
 * NullPointerException naming it. swipeRefreshDevices and getRoot return the same root object.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import es.weldetix.pulsarphone.R;

public final class ViewTabDevicesBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnManualConnect;

  @NonNull
  public final MaterialCardView cardScanQr;

  @NonNull
  public final LinearLayout containerSavedDevices;

  @NonNull
  public final EditText etManualAlias;

  @NonNull
  public final EditText etManualIp;

  @NonNull
  public final EditText etManualToken;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshDevices;

  /**
   * Private and reached only through bind, which passes the root both as rootView and as
   * swipeRefreshDevices.
   */
  private ViewTabDevicesBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnManualConnect, @NonNull MaterialCardView cardScanQr,
      @NonNull LinearLayout containerSavedDevices, @NonNull EditText etManualAlias,
      @NonNull EditText etManualIp, @NonNull EditText etManualToken,
      @NonNull SwipeRefreshLayout swipeRefreshDevices) {
    this.rootView = rootView;
    this.btnManualConnect = btnManualConnect;
    this.cardScanQr = cardScanQr;
    this.containerSavedDevices = containerSavedDevices;
    this.etManualAlias = etManualAlias;
    this.etManualIp = etManualIp;
    this.etManualToken = etManualToken;
    this.swipeRefreshDevices = swipeRefreshDevices;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTabDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTabDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflater from attaching, so it returns the layout root. Attachment,
    // when requested, happens below and needs a non-null parent.
    View root = inflater.inflate(R.layout.view_tab_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTabDevicesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first writes its id, so a break leaves id set to the first child, in this
    // order, that findChildViewById did not find.
    missingId: {
      id = R.id.btnManualConnect;
      MaterialButton btnManualConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnManualConnect == null) {
        break missingId;
      }

      id = R.id.cardScanQr;
      MaterialCardView cardScanQr = ViewBindings.findChildViewById(rootView, id);
      if (cardScanQr == null) {
        break missingId;
      }

      id = R.id.containerSavedDevices;
      LinearLayout containerSavedDevices = ViewBindings.findChildViewById(rootView, id);
      if (containerSavedDevices == null) {
        break missingId;
      }

      id = R.id.etManualAlias;
      EditText etManualAlias = ViewBindings.findChildViewById(rootView, id);
      if (etManualAlias == null) {
        break missingId;
      }

      id = R.id.etManualIp;
      EditText etManualIp = ViewBindings.findChildViewById(rootView, id);
      if (etManualIp == null) {
        break missingId;
      }

      id = R.id.etManualToken;
      EditText etManualToken = ViewBindings.findChildViewById(rootView, id);
      if (etManualToken == null) {
        break missingId;
      }

      // Not searched for, because findChildViewById inspects only descendants of rootView. The
      // root is cast instead and must be a SwipeRefreshLayout.
      SwipeRefreshLayout swipeRefreshDevices = (SwipeRefreshLayout) rootView;

      return new ViewTabDevicesBinding((SwipeRefreshLayout) rootView, btnManualConnect, cardScanQr,
          containerSavedDevices, etManualAlias, etManualIp, etManualToken, swipeRefreshDevices);
    }
    // For example, if etManualIp is missing, the checks for the button, card, container and alias
    // pass and the IP check breaks. The exception text then ends with the resource name of
    // R.id.etManualIp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
