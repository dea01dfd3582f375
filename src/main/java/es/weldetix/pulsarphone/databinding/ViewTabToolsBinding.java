/*
 * Connects the tools tab layout to typed view references, so callers reach its cards, switches,
 * icons and texts through fields instead of looking them up one by one. The inflate overloads
 * build the layout and pass its root to bind, which looks up each required child by id and hands
 * the results to the private constructor. A binding exists only when every required view was
 * found; the first missing one stops bind with a NullPointerException that names its resource. The
 * root view is a SwipeRefreshLayout and is exposed both through getRoot and as swipeRefreshTools.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import es.weldetix.pulsarphone.R;

/**
 * Instances come only from bind or the inflate overloads, since the constructor is private, so
 * every field holds a view that bind found or cast.
 */
public final class ViewTabToolsBinding implements ViewBinding {
  /**
   * Holds the same object as swipeRefreshTools; it is kept separately because getRoot returns this
   * field.
   */
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final MaterialButton btnReloadConnection;

  @NonNull
  public final MaterialCardView cardCastPhone;

  @NonNull
  public final MaterialCardView cardClipboard;

  @NonNull
  public final MaterialCardView cardFlydropSettings;

  @NonNull
  public final MaterialCardView cardInhibitSleep;

  @NonNull
  public final MaterialCardView cardLockPc;

  @NonNull
  public final MaterialCardView cardNotifications;

  @NonNull
  public final MaterialCardView cardSendFiles;

  @NonNull
  public final MaterialCardView cardShell;

  @NonNull
  public final MaterialCardView cardTouchpad;

  @NonNull
  public final MaterialCardView cardWatchPc;

  @NonNull
  public final ImageView ivCastPhoneIcon;

  @NonNull
  public final ImageView ivInhibitSleepIcon;

  @NonNull
  public final ImageView ivNotificationIcon;

  /**
   * This is the layout's root view itself, cast in bind, not a child found by id.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshTools;

  @NonNull
  public final MaterialSwitch switchAskBeforeAccept;

  @NonNull
  public final MaterialSwitch switchInhibitSleep;

  @NonNull
  public final MaterialSwitch switchNotifications;

  /**
   * Typed as a plain View, so bind accepts any view class under this id.
   */
  @NonNull
  public final View toolsStatusIndicator;

  @NonNull
  public final TextView toolsStatusSubtitle;

  @NonNull
  public final TextView toolsStatusTitle;

  @NonNull
  public final TextView tvCastPhoneSubtitle;

  @NonNull
  public final TextView tvCastPhoneTitle;

  @NonNull
  public final TextView tvInhibitSleepSubtitle;

  @NonNull
  public final TextView tvInhibitSleepTitle;

  @NonNull
  public final TextView tvNotificationSubtitle;

  @NonNull
  public final TextView tvNotificationTitle;

  /**
   * Only stores its arguments and checks nothing, relying on bind to have rejected any missing
   * view before calling it.
   */
  private ViewTabToolsBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull MaterialButton btnReloadConnection, @NonNull MaterialCardView cardCastPhone,
      @NonNull MaterialCardView cardClipboard, @NonNull MaterialCardView cardFlydropSettings,
      @NonNull MaterialCardView cardInhibitSleep, @NonNull MaterialCardView cardLockPc,
      @NonNull MaterialCardView cardNotifications, @NonNull MaterialCardView cardSendFiles,
      @NonNull MaterialCardView cardShell, @NonNull MaterialCardView cardTouchpad,
      @NonNull MaterialCardView cardWatchPc, @NonNull ImageView ivCastPhoneIcon,
      @NonNull ImageView ivInhibitSleepIcon, @NonNull ImageView ivNotificationIcon,
      @NonNull SwipeRefreshLayout swipeRefreshTools,
      @NonNull MaterialSwitch switchAskBeforeAccept, @NonNull MaterialSwitch switchInhibitSleep,
      @NonNull MaterialSwitch switchNotifications, @NonNull View toolsStatusIndicator,
      @NonNull TextView toolsStatusSubtitle, @NonNull TextView toolsStatusTitle,
      @NonNull TextView tvCastPhoneSubtitle, @NonNull TextView tvCastPhoneTitle,
      @NonNull TextView tvInhibitSleepSubtitle, @NonNull TextView tvInhibitSleepTitle,
      @NonNull TextView tvNotificationSubtitle, @NonNull TextView tvNotificationTitle) {
    this.rootView = rootView;
    this.btnReloadConnection = btnReloadConnection;
    this.cardCastPhone = cardCastPhone;
    this.cardClipboard = cardClipboard;
    this.cardFlydropSettings = cardFlydropSettings;
    this.cardInhibitSleep = cardInhibitSleep;
    this.cardLockPc = cardLockPc;
    this.cardNotifications = cardNotifications;
    this.cardSendFiles = cardSendFiles;
    this.cardShell = cardShell;
    this.cardTouchpad = cardTouchpad;
    this.cardWatchPc = cardWatchPc;
    this.ivCastPhoneIcon = ivCastPhoneIcon;
    this.ivInhibitSleepIcon = ivInhibitSleepIcon;
    this.ivNotificationIcon = ivNotificationIcon;
    this.swipeRefreshTools = swipeRefreshTools;
    this.switchAskBeforeAccept = switchAskBeforeAccept;
    this.switchInhibitSleep = switchInhibitSleep;
    this.switchNotifications = switchNotifications;
    this.toolsStatusIndicator = toolsStatusIndicator;
    this.toolsStatusSubtitle = toolsStatusSubtitle;
    this.toolsStatusTitle = toolsStatusTitle;
    this.tvCastPhoneSubtitle = tvCastPhoneSubtitle;
    this.tvCastPhoneTitle = tvCastPhoneTitle;
    this.tvInhibitSleepSubtitle = tvInhibitSleepSubtitle;
    this.tvInhibitSleepTitle = tvInhibitSleepTitle;
    this.tvNotificationSubtitle = tvNotificationSubtitle;
    this.tvNotificationTitle = tvNotificationTitle;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    // Returns the top of the inflated tree; this is the view a caller attaches to a window or
    // parent when it did not ask inflate to attach it.
    return rootView;
  }

  @NonNull
  public static ViewTabToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build layout params from, so the root's
    // layout_ attributes from the layout file are not applied and the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTabToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the call returns the layout's root
    // rather than the parent, while a non-null parent is still used to build matching layout
    // params.
    View root = inflater.inflate(R.layout.view_tab_tools, parent, false);
    // The parent must be non-null when attachToParent is true, because the next line calls addView
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before binding, so a root already added to the parent stays added even if
    // bind then throws for a missing view.
    return bind(root);
  }

  /**
   * Looks up every required child in a fixed order and returns a binding only when all are
   * present; the root must be a SwipeRefreshLayout, or the cast throws ClassCastException instead
   * of the missing-view error.
   */
  @NonNull
  public static ViewTabToolsBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be named in the error.
    int id;
    // A break out of this labeled block skips to the code after it, with id still holding the
    // failing lookup; the success path returns inside the block, so that code runs only on
    // failure.
    missingId: {
      id = R.id.btnReloadConnection;
      // The generic result takes its type from the variable, so a view under this id of a class
      // other than MaterialButton throws ClassCastException here instead of giving null.
      MaterialButton btnReloadConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnReloadConnection == null) {
        break missingId;
      }

      // Lookups run in the order of the field names, and that order decides which id is reported:
      // if both cardClipboard and cardShell are missing, the error names cardClipboard.
      id = R.id.cardCastPhone;
      MaterialCardView cardCastPhone = ViewBindings.findChildViewById(rootView, id);
      if (cardCastPhone == null) {
        break missingId;
      }

      id = R.id.cardClipboard;
      MaterialCardView cardClipboard = ViewBindings.findChildViewById(rootView, id);
      if (cardClipboard == null) {
        break missingId;
      }

      id = R.id.cardFlydropSettings;
      MaterialCardView cardFlydropSettings = ViewBindings.findChildViewById(rootView, id);
      if (cardFlydropSettings == null) {
        break missingId;
      }

      id = R.id.cardInhibitSleep;
      MaterialCardView cardInhibitSleep = ViewBindings.findChildViewById(rootView, id);
      if (cardInhibitSleep == null) {
        break missingId;
      }

      id = R.id.cardLockPc;
      MaterialCardView cardLockPc = ViewBindings.findChildViewById(rootView, id);
      if (cardLockPc == null) {
        break missingId;
      }

      id = R.id.cardNotifications;
      MaterialCardView cardNotifications = ViewBindings.findChildViewById(rootView, id);
      if (cardNotifications == null) {
        break missingId;
      }

      id = R.id.cardSendFiles;
      MaterialCardView cardSendFiles = ViewBindings.findChildViewById(rootView, id);
      if (cardSendFiles == null) {
        break missingId;
      }

      id = R.id.cardShell;
      MaterialCardView cardShell = ViewBindings.findChildViewById(rootView, id);
      if (cardShell == null) {
        break missingId;
      }

      id = R.id.cardTouchpad;
      MaterialCardView cardTouchpad = ViewBindings.findChildViewById(rootView, id);
      if (cardTouchpad == null) {
        break missingId;
      }

      id = R.id.cardWatchPc;
      MaterialCardView cardWatchPc = ViewBindings.findChildViewById(rootView, id);
      if (cardWatchPc == null) {
        break missingId;
      }

      id = R.id.ivCastPhoneIcon;
      ImageView ivCastPhoneIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivCastPhoneIcon == null) {
        break missingId;
      }

      id = R.id.ivInhibitSleepIcon;
      ImageView ivInhibitSleepIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivInhibitSleepIcon == null) {
        break missingId;
      }

      id = R.id.ivNotificationIcon;
      ImageView ivNotificationIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivNotificationIcon == null) {
        break missingId;
      }

      // The root is cast rather than looked up, and this happens after the icon lookups, so a root
      // of the wrong type is only detected when every earlier view was found.
      SwipeRefreshLayout swipeRefreshTools = (SwipeRefreshLayout) rootView;

      id = R.id.switchAskBeforeAccept;
      // MaterialSwitch lookups follow the same rule as the others: a null result breaks out with
      // id set to this switch.
      MaterialSwitch switchAskBeforeAccept = ViewBindings.findChildViewById(rootView, id);
      if (switchAskBeforeAccept == null) {
        break missingId;
      }

      id = R.id.switchInhibitSleep;
      MaterialSwitch switchInhibitSleep = ViewBindings.findChildViewById(rootView, id);
      if (switchInhibitSleep == null) {
        break missingId;
      }

      id = R.id.switchNotifications;
      MaterialSwitch switchNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchNotifications == null) {
        break missingId;
      }

      id = R.id.toolsStatusIndicator;
      // No cast check beyond View applies here, so this lookup fails only when nothing carries the
      // id.
      View toolsStatusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (toolsStatusIndicator == null) {
        break missingId;
      }

      id = R.id.toolsStatusSubtitle;
      TextView toolsStatusSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolsStatusSubtitle == null) {
        break missingId;
      }

      id = R.id.toolsStatusTitle;
      TextView toolsStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolsStatusTitle == null) {
        break missingId;
      }

      id = R.id.tvCastPhoneSubtitle;
      TextView tvCastPhoneSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCastPhoneSubtitle == null) {
        break missingId;
      }

      id = R.id.tvCastPhoneTitle;
      TextView tvCastPhoneTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCastPhoneTitle == null) {
        break missingId;
      }

      id = R.id.tvInhibitSleepSubtitle;
      TextView tvInhibitSleepSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInhibitSleepSubtitle == null) {
        break missingId;
      }

      id = R.id.tvInhibitSleepTitle;
      TextView tvInhibitSleepTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvInhibitSleepTitle == null) {
        break missingId;
      }

      id = R.id.tvNotificationSubtitle;
      TextView tvNotificationSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationSubtitle == null) {
        break missingId;
      }

      id = R.id.tvNotificationTitle;
      // This is the last lookup, so reaching the constructor below means all required children
      // were found.
      TextView tvNotificationTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificationTitle == null) {
        break missingId;
      }

      // The root is cast again for the rootView field, so rootView and swipeRefreshTools refer to
      // one object.
      return new ViewTabToolsBinding((SwipeRefreshLayout) rootView, btnReloadConnection,
          cardCastPhone, cardClipboard, cardFlydropSettings, cardInhibitSleep, cardLockPc,
          cardNotifications, cardSendFiles, cardShell, cardTouchpad, cardWatchPc, ivCastPhoneIcon,
          ivInhibitSleepIcon, ivNotificationIcon, swipeRefreshTools, switchAskBeforeAccept,
          switchInhibitSleep, switchNotifications, toolsStatusIndicator, toolsStatusSubtitle,
          toolsStatusTitle, tvCastPhoneSubtitle, tvCastPhoneTitle, tvInhibitSleepSubtitle,
          tvInhibitSleepTitle, tvNotificationSubtitle, tvNotificationTitle);
    }
    // getResourceName turns the numeric id into its full resource name, which makes the message
    // readable; Resources.NotFoundException would be thrown for an id the resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view is reported as a NullPointerException, so callers that catch only
    // layout or resource exceptions do not catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
