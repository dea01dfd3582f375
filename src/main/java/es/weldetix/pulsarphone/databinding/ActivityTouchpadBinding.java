/*
 * Binds the touchpad screen's LinearLayout root to its controls: a toolbar, a card and a touch
 * surface, click and key buttons, a sensitivity slider with a TextView, and a text input with a
 * send button. inflate creates the tree from R.layout.activity_touchpad and passes the root to
 * bind, which resolves every id in a fixed order and hands the views to the private constructor,
 * or throws a NullPointerException naming the first id not found. Each field is final and set
 * once, so one binding serves one view tree.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.Slider;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import es.weldetix.pulsarphone.R;

public final class ActivityTouchpadBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnKeyBackspace;

  @NonNull
  public final MaterialButton btnKeyEnter;

  @NonNull
  public final MaterialButton btnKeyEsc;

  @NonNull
  public final MaterialButton btnKeySpace;

  @NonNull
  public final MaterialButton btnKeyTab;

  @NonNull
  public final MaterialButton btnLeftClick;

  @NonNull
  public final MaterialButton btnRightClick;

  @NonNull
  public final MaterialButton btnSendText;

  @NonNull
  public final MaterialCardView cardTouchpadArea;

  /**
   * etKeyboardInput and tilKeyboardInput are separate lookups; both must exist, and bind does not
   * check that one sits inside the other.
   */
  @NonNull
  public final TextInputEditText etKeyboardInput;

  @NonNull
  public final Slider sliderSensitivity;

  @NonNull
  public final TextInputLayout tilKeyboardInput;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Declared as FrameLayout, so a view with this id of another class fails at its assignment in
   * bind with ClassCastException.
   */
  @NonNull
  public final FrameLayout touchSurface;

  @NonNull
  public final TextView tvSensitivityValue;

  /**
   * Private; bind is the only caller, so every argument has already passed a null check.
   */
  private ActivityTouchpadBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnKeyBackspace, @NonNull MaterialButton btnKeyEnter,
      @NonNull MaterialButton btnKeyEsc, @NonNull MaterialButton btnKeySpace,
      @NonNull MaterialButton btnKeyTab, @NonNull MaterialButton btnLeftClick,
      @NonNull MaterialButton btnRightClick, @NonNull MaterialButton btnSendText,
      @NonNull MaterialCardView cardTouchpadArea, @NonNull TextInputEditText etKeyboardInput,
      @NonNull Slider sliderSensitivity, @NonNull TextInputLayout tilKeyboardInput,
      @NonNull MaterialToolbar toolbar, @NonNull FrameLayout touchSurface,
      @NonNull TextView tvSensitivityValue) {
    this.rootView = rootView;
    this.btnKeyBackspace = btnKeyBackspace;
    this.btnKeyEnter = btnKeyEnter;
    this.btnKeyEsc = btnKeyEsc;
    this.btnKeySpace = btnKeySpace;
    this.btnKeyTab = btnKeyTab;
    this.btnLeftClick = btnLeftClick;
    this.btnRightClick = btnRightClick;
    this.btnSendText = btnSendText;
    this.cardTouchpadArea = cardTouchpadArea;
    this.etKeyboardInput = etKeyboardInput;
    this.sliderSensitivity = sliderSensitivity;
    this.tilKeyboardInput = tilKeyboardInput;
    this.toolbar = toolbar;
    this.touchSurface = touchSurface;
    this.tvSensitivityValue = tvSensitivityValue;
  }

  /**
   * Returns the root as LinearLayout, narrower than the View that ViewBinding declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses no parent, so the root's layout_ attributes get no LayoutParams until the caller adds it
   * to a container.
   */
  @NonNull
  public static ActivityTouchpadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTouchpadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout's root rather than parent;
    // parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.activity_touchpad, parent, false);
    // Manual attach; with parent null this throws NullPointerException, so attachToParent true
    // needs a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root attached just above stays in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTouchpadBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup; declared outside the block so the error path after break
    // can read it.
    int id;
    missingId: {
      id = R.id.btnKeyBackspace;
      MaterialButton btnKeyBackspace = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyBackspace == null) {
        break missingId;
      }

      id = R.id.btnKeyEnter;
      MaterialButton btnKeyEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyEnter == null) {
        break missingId;
      }

      id = R.id.btnKeyEsc;
      MaterialButton btnKeyEsc = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyEsc == null) {
        break missingId;
      }

      id = R.id.btnKeySpace;
      MaterialButton btnKeySpace = ViewBindings.findChildViewById(rootView, id);
      if (btnKeySpace == null) {
        break missingId;
      }

      id = R.id.btnKeyTab;
      MaterialButton btnKeyTab = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyTab == null) {
        break missingId;
      }

      id = R.id.btnLeftClick;
      MaterialButton btnLeftClick = ViewBindings.findChildViewById(rootView, id);
      if (btnLeftClick == null) {
        break missingId;
      }

      id = R.id.btnRightClick;
      MaterialButton btnRightClick = ViewBindings.findChildViewById(rootView, id);
      if (btnRightClick == null) {
        break missingId;
      }

      id = R.id.btnSendText;
      MaterialButton btnSendText = ViewBindings.findChildViewById(rootView, id);
      if (btnSendText == null) {
        break missingId;
      }

      id = R.id.cardTouchpadArea;
      MaterialCardView cardTouchpadArea = ViewBindings.findChildViewById(rootView, id);
      if (cardTouchpadArea == null) {
        break missingId;
      }

      // Example: with no etKeyboardInput in the tree, the nine earlier lookups succeed, break
      // leaves id equal to R.id.etKeyboardInput, and the message names that id.
      id = R.id.etKeyboardInput;
      TextInputEditText etKeyboardInput = ViewBindings.findChildViewById(rootView, id);
      if (etKeyboardInput == null) {
        break missingId;
      }

      id = R.id.sliderSensitivity;
      Slider sliderSensitivity = ViewBindings.findChildViewById(rootView, id);
      if (sliderSensitivity == null) {
        break missingId;
      }

      id = R.id.tilKeyboardInput;
      TextInputLayout tilKeyboardInput = ViewBindings.findChildViewById(rootView, id);
      if (tilKeyboardInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.touchSurface;
      FrameLayout touchSurface = ViewBindings.findChildViewById(rootView, id);
      if (touchSurface == null) {
        break missingId;
      }

      id = R.id.tvSensitivityValue;
      TextView tvSensitivityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSensitivityValue == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned views; the root cast throws
      // ClassCastException if rootView is not a LinearLayout.
      return new ActivityTouchpadBinding((LinearLayout) rootView, btnKeyBackspace, btnKeyEnter,
          btnKeyEsc, btnKeySpace, btnKeyTab, btnLeftClick, btnRightClick, btnSendText,
          cardTouchpadArea, etKeyboardInput, sliderSensitivity, tilKeyboardInput, toolbar,
          touchSurface, tvSensitivityValue);
    }
    // Converts the failed int id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
