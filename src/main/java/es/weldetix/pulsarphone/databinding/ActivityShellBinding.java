/*
 * Binds the shell screen's layout to typed references: the CoordinatorLayout root, the toolbar,
 * the terminal WebView with its ProgressBar and error TextView, and a LinearLayout and
 * HorizontalScrollView holding key, modifier and toggle buttons. inflate builds the tree from
 * R.layout.activity_shell and hands its root to bind, which looks up every required child by id
 * and passes them to the private constructor. bind can also be called directly on a tree inflated
 * elsewhere. Every reference is final and set once, so a binding describes one view tree for its
 * whole lifetime. If any id cannot be found, no binding is made and a NullPointerException names
 * the missing id.
 */
package es.weldetix.pulsarphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import es.weldetix.pulsarphone.R;

/**
 * Holds the references for one view tree; getRoot returns the CoordinatorLayout the tree was bound
 * from, and every other field points into that same tree.
 */
public final class ActivityShellBinding implements ViewBinding {
  /**
   * Kept private and read through getRoot, which returns it typed as CoordinatorLayout rather than
   * plain View.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Every public field is final and non-null in any constructed binding, because bind throws
   * before construction if a lookup returns null, so callers need no null checks.
   */
  @NonNull
  public final LinearLayout accessoryBar;

  @NonNull
  public final MaterialButton btnKeyCtrlC;

  @NonNull
  public final MaterialButton btnKeyDown;

  @NonNull
  public final MaterialButton btnKeyEsc;

  @NonNull
  public final MaterialButton btnKeyLeft;

  @NonNull
  public final MaterialButton btnKeyRight;

  @NonNull
  public final MaterialButton btnKeyTab;

  @NonNull
  public final MaterialButton btnKeyUp;

  @NonNull
  public final MaterialButton btnModAlt;

  @NonNull
  public final MaterialButton btnModBackslash;

  @NonNull
  public final MaterialButton btnModCtrl;

  @NonNull
  public final MaterialButton btnModCtrlA;

  @NonNull
  public final MaterialButton btnModCtrlD;

  @NonNull
  public final MaterialButton btnModCtrlE;

  @NonNull
  public final MaterialButton btnModCtrlL;

  @NonNull
  public final MaterialButton btnModCtrlZ;

  @NonNull
  public final MaterialButton btnModEnd;

  @NonNull
  public final MaterialButton btnModFn;

  @NonNull
  public final MaterialButton btnModHome;

  @NonNull
  public final MaterialButton btnModPgDn;

  @NonNull
  public final MaterialButton btnModPgUp;

  @NonNull
  public final MaterialButton btnModPipe;

  @NonNull
  public final MaterialButton btnModSlash;

  @NonNull
  public final MaterialButton btnModTilde;

  @NonNull
  public final MaterialButton btnModWin;

  @NonNull
  public final MaterialButton btnToggleKeyboard;

  @NonNull
  public final MaterialButton btnToggleModifiers;

  @NonNull
  public final ProgressBar pbTerminalLoading;

  @NonNull
  public final HorizontalScrollView scrollModifiersBar;

  @NonNull
  public final MaterialToolbar toolbarShell;

  @NonNull
  public final TextView tvTerminalError;

  @NonNull
  public final WebView webViewTerminal;

  /**
   * Private, so instances come only from bind, directly or through inflate; the arguments are
   * stored without further checks because bind has already rejected nulls.
   */
  private ActivityShellBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout accessoryBar, @NonNull MaterialButton btnKeyCtrlC,
      @NonNull MaterialButton btnKeyDown, @NonNull MaterialButton btnKeyEsc,
      @NonNull MaterialButton btnKeyLeft, @NonNull MaterialButton btnKeyRight,
      @NonNull MaterialButton btnKeyTab, @NonNull MaterialButton btnKeyUp,
      @NonNull MaterialButton btnModAlt, @NonNull MaterialButton btnModBackslash,
      @NonNull MaterialButton btnModCtrl, @NonNull MaterialButton btnModCtrlA,
      @NonNull MaterialButton btnModCtrlD, @NonNull MaterialButton btnModCtrlE,
      @NonNull MaterialButton btnModCtrlL, @NonNull MaterialButton btnModCtrlZ,
      @NonNull MaterialButton btnModEnd, @NonNull MaterialButton btnModFn,
      @NonNull MaterialButton btnModHome, @NonNull MaterialButton btnModPgDn,
      @NonNull MaterialButton btnModPgUp, @NonNull MaterialButton btnModPipe,
      @NonNull MaterialButton btnModSlash, @NonNull MaterialButton btnModTilde,
      @NonNull MaterialButton btnModWin, @NonNull MaterialButton btnToggleKeyboard,
      @NonNull MaterialButton btnToggleModifiers, @NonNull ProgressBar pbTerminalLoading,
      @NonNull HorizontalScrollView scrollModifiersBar, @NonNull MaterialToolbar toolbarShell,
      @NonNull TextView tvTerminalError, @NonNull WebView webViewTerminal) {
    this.rootView = rootView;
    this.accessoryBar = accessoryBar;
    this.btnKeyCtrlC = btnKeyCtrlC;
    this.btnKeyDown = btnKeyDown;
    this.btnKeyEsc = btnKeyEsc;
    this.btnKeyLeft = btnKeyLeft;
    this.btnKeyRight = btnKeyRight;
    this.btnKeyTab = btnKeyTab;
    this.btnKeyUp = btnKeyUp;
    this.btnModAlt = btnModAlt;
    this.btnModBackslash = btnModBackslash;
    this.btnModCtrl = btnModCtrl;
    this.btnModCtrlA = btnModCtrlA;
    this.btnModCtrlD = btnModCtrlD;
    this.btnModCtrlE = btnModCtrlE;
    this.btnModCtrlL = btnModCtrlL;
    this.btnModCtrlZ = btnModCtrlZ;
    this.btnModEnd = btnModEnd;
    this.btnModFn = btnModFn;
    this.btnModHome = btnModHome;
    this.btnModPgDn = btnModPgDn;
    this.btnModPgUp = btnModPgUp;
    this.btnModPipe = btnModPipe;
    this.btnModSlash = btnModSlash;
    this.btnModTilde = btnModTilde;
    this.btnModWin = btnModWin;
    this.btnToggleKeyboard = btnToggleKeyboard;
    this.btnToggleModifiers = btnToggleModifiers;
    this.pbTerminalLoading = pbTerminalLoading;
    this.scrollModifiersBar = scrollModifiersBar;
    this.toolbarShell = toolbarShell;
    this.tvTerminalError = tvTerminalError;
    this.webViewTerminal = webViewTerminal;
  }

  /**
   * Satisfies ViewBinding.getRoot with a narrower return type, so callers can use
   * CoordinatorLayout methods without a cast.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout_ attributes are not turned
   * into LayoutParams until the caller adds it to a container.
   */
  @NonNull
  public static ActivityShellBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; it still lets the inflater build
   * LayoutParams for the root when given.
   */
  @NonNull
  public static ActivityShellBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here even when attaching, because with true LayoutInflater
    // returns the parent instead of the inflated root, and bind needs the layout's own root.
    View root = inflater.inflate(R.layout.activity_shell, parent, false);
    // Attaching by hand keeps root pointing at the inflated layout; with attachToParent true and
    // parent null, parent.addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws for a missing id, a root attached just above stays in parent.
    return bind(root);
  }

  /**
   * Works on any view tree: it checks each required id in turn, stops at the first one
   * findChildViewById cannot resolve among rootView's children, and otherwise builds the binding.
   */
  @NonNull
  public static ActivityShellBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the id of the failed lookup is still readable after
    // break.
    int id;
    // Control leaves this block only through break missingId, because the success path returns
    // inside it; falling out therefore always means a lookup failed.
    missingId: {
      // Lookups run in the order listed, so when several ids are missing only the first one
      // checked is reported.
      id = R.id.accessoryBar;
      // The generic result type is inferred from the assignment, so a view with this id but a
      // different class fails with ClassCastException rather than the missing-id error.
      LinearLayout accessoryBar = ViewBindings.findChildViewById(rootView, id);
      if (accessoryBar == null) {
        break missingId;
      }

      id = R.id.btnKeyCtrlC;
      MaterialButton btnKeyCtrlC = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyCtrlC == null) {
        break missingId;
      }

      id = R.id.btnKeyDown;
      MaterialButton btnKeyDown = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyDown == null) {
        break missingId;
      }

      id = R.id.btnKeyEsc;
      MaterialButton btnKeyEsc = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyEsc == null) {
        break missingId;
      }

      id = R.id.btnKeyLeft;
      MaterialButton btnKeyLeft = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyLeft == null) {
        break missingId;
      }

      id = R.id.btnKeyRight;
      MaterialButton btnKeyRight = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyRight == null) {
        break missingId;
      }

      id = R.id.btnKeyTab;
      MaterialButton btnKeyTab = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyTab == null) {
        break missingId;
      }

      id = R.id.btnKeyUp;
      MaterialButton btnKeyUp = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyUp == null) {
        break missingId;
      }

      id = R.id.btnModAlt;
      MaterialButton btnModAlt = ViewBindings.findChildViewById(rootView, id);
      if (btnModAlt == null) {
        break missingId;
      }

      id = R.id.btnModBackslash;
      MaterialButton btnModBackslash = ViewBindings.findChildViewById(rootView, id);
      if (btnModBackslash == null) {
        break missingId;
      }

      id = R.id.btnModCtrl;
      MaterialButton btnModCtrl = ViewBindings.findChildViewById(rootView, id);
      if (btnModCtrl == null) {
        break missingId;
      }

      id = R.id.btnModCtrlA;
      MaterialButton btnModCtrlA = ViewBindings.findChildViewById(rootView, id);
      if (btnModCtrlA == null) {
        break missingId;
      }

      id = R.id.btnModCtrlD;
      MaterialButton btnModCtrlD = ViewBindings.findChildViewById(rootView, id);
      if (btnModCtrlD == null) {
        break missingId;
      }

      id = R.id.btnModCtrlE;
      MaterialButton btnModCtrlE = ViewBindings.findChildViewById(rootView, id);
      if (btnModCtrlE == null) {
        break missingId;
      }

      id = R.id.btnModCtrlL;
      MaterialButton btnModCtrlL = ViewBindings.findChildViewById(rootView, id);
      if (btnModCtrlL == null) {
        break missingId;
      }

      id = R.id.btnModCtrlZ;
      MaterialButton btnModCtrlZ = ViewBindings.findChildViewById(rootView, id);
      if (btnModCtrlZ == null) {
        break missingId;
      }

      id = R.id.btnModEnd;
      MaterialButton btnModEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnModEnd == null) {
        break missingId;
      }

      // Example: if the tree has no btnModFn, the seventeen lookups before it succeed, id is left
      // as R.id.btnModFn, and the message names that id's resource name.
      id = R.id.btnModFn;
      MaterialButton btnModFn = ViewBindings.findChildViewById(rootView, id);
      if (btnModFn == null) {
        break missingId;
      }

      id = R.id.btnModHome;
      MaterialButton btnModHome = ViewBindings.findChildViewById(rootView, id);
      if (btnModHome == null) {
        break missingId;
      }

      id = R.id.btnModPgDn;
      MaterialButton btnModPgDn = ViewBindings.findChildViewById(rootView, id);
      if (btnModPgDn == null) {
        break missingId;
      }

      id = R.id.btnModPgUp;
      MaterialButton btnModPgUp = ViewBindings.findChildViewById(rootView, id);
      if (btnModPgUp == null) {
        break missingId;
      }

      id = R.id.btnModPipe;
      MaterialButton btnModPipe = ViewBindings.findChildViewById(rootView, id);
      if (btnModPipe == null) {
        break missingId;
      }

      id = R.id.btnModSlash;
      MaterialButton btnModSlash = ViewBindings.findChildViewById(rootView, id);
      if (btnModSlash == null) {
        break missingId;
      }

      id = R.id.btnModTilde;
      MaterialButton btnModTilde = ViewBindings.findChildViewById(rootView, id);
      if (btnModTilde == null) {
        break missingId;
      }

      id = R.id.btnModWin;
      MaterialButton btnModWin = ViewBindings.findChildViewById(rootView, id);
      if (btnModWin == null) {
        break missingId;
      }

      id = R.id.btnToggleKeyboard;
      MaterialButton btnToggleKeyboard = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleKeyboard == null) {
        break missingId;
      }

      id = R.id.btnToggleModifiers;
      MaterialButton btnToggleModifiers = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleModifiers == null) {
        break missingId;
      }

      // The non-button views get the same null check, so the progress bar, scroller, toolbar,
      // error text and WebView are as required as the buttons.
      id = R.id.pbTerminalLoading;
      ProgressBar pbTerminalLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbTerminalLoading == null) {
        break missingId;
      }

      id = R.id.scrollModifiersBar;
      HorizontalScrollView scrollModifiersBar = ViewBindings.findChildViewById(rootView, id);
      if (scrollModifiersBar == null) {
        break missingId;
      }

      id = R.id.toolbarShell;
      MaterialToolbar toolbarShell = ViewBindings.findChildViewById(rootView, id);
      if (toolbarShell == null) {
        break missingId;
      }

      id = R.id.tvTerminalError;
      TextView tvTerminalError = ViewBindings.findChildViewById(rootView, id);
      if (tvTerminalError == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means every required view was found.
      id = R.id.webViewTerminal;
      WebView webViewTerminal = ViewBindings.findChildViewById(rootView, id);
      if (webViewTerminal == null) {
        break missingId;
      }

      // The root itself is cast, not looked up, so a root that is not a CoordinatorLayout throws
      // ClassCastException even when every child exists.
      return new ActivityShellBinding((CoordinatorLayout) rootView, accessoryBar, btnKeyCtrlC,
          btnKeyDown, btnKeyEsc, btnKeyLeft, btnKeyRight, btnKeyTab, btnKeyUp, btnModAlt,
          btnModBackslash, btnModCtrl, btnModCtrlA, btnModCtrlD, btnModCtrlE, btnModCtrlL,
          btnModCtrlZ, btnModEnd, btnModFn, btnModHome, btnModPgDn, btnModPgUp, btnModPipe,
          btnModSlash, btnModTilde, btnModWin, btnToggleKeyboard, btnToggleModifiers,
          pbTerminalLoading, scrollModifiersBar, toolbarShell, tvTerminalError, webViewTerminal);
    }
    // getResourceName turns the saved int id into a readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers that catch only other exception types will not
    // intercept a missing view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
