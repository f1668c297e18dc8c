/*
 * View binding for the input-form layout, built the same way as the other view bindings. inflate
 * creates the tree from R.layout.input_form, and bind looks up nine children in a fixed order. It
 * stops at the first child not found and throws a NullPointerException with that id's resource
 * name. customAlertViewLayout is read from the view with id R.id.buttonBack, and warnningText from
 * R.id.textThirdLine.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import res.R;

public final class InputFormBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final RelativeLayout customAlertViewLayout;

  @NonNull
  public final Button okButton;

  @NonNull
  public final Button xButton;

  @NonNull
  public final EditText emailEdittext;

  @NonNull
  public final EditText passwordEdittext;

  @NonNull
  public final ImageView alertLogo;

  @NonNull
  public final ConstraintLayout verticalAlertLayout;

  @NonNull
  public final TextView warnningText;

  @NonNull
  public final TextView webViewMassage;

  /**
   * Only bind calls this, after every lookup has succeeded, so each stored view is non-null.
   */
  private InputFormBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull RelativeLayout customAlertViewLayout, @NonNull Button okButton,
      @NonNull Button xButton, @NonNull EditText emailEdittext, @NonNull EditText passwordEdittext,
      @NonNull ImageView alertLogo, @NonNull ConstraintLayout verticalAlertLayout,
      @NonNull TextView warnningText, @NonNull TextView webViewMassage) {
    this.rootView = rootView;
    this.customAlertViewLayout = customAlertViewLayout;
    this.okButton = okButton;
    this.xButton = xButton;
    this.emailEdittext = emailEdittext;
    this.passwordEdittext = passwordEdittext;
    this.alertLogo = alertLogo;
    this.verticalAlertLayout = verticalAlertLayout;
    this.warnningText = warnningText;
    this.webViewMassage = webViewMassage;
  }

  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static InputFormBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and no attaching; the caller adds getRoot() to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InputFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the parent only supplies layout params; the root is added by
    // hand on the next lines when asked.
    View root = inflater.inflate(R.layout.input_form, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InputFormBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is not found.
    int id;
    missingId: {
      // The view found under R.id.buttonBack must be a RelativeLayout, because the assignment
      // casts it to that type; any other class throws ClassCastException here.
      id = R.id.buttonBack;
      RelativeLayout customAlertViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (customAlertViewLayout == null) {
        break missingId;
      }

      id = R.id.okButton;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.xButton;
      Button xButton = ViewBindings.findChildViewById(rootView, id);
      if (xButton == null) {
        break missingId;
      }

      id = R.id.emailEdittext;
      EditText emailEdittext = ViewBindings.findChildViewById(rootView, id);
      if (emailEdittext == null) {
        break missingId;
      }

      id = R.id.passwordEdittext;
      EditText passwordEdittext = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdittext == null) {
        break missingId;
      }

      id = R.id.alertLogo;
      ImageView alertLogo = ViewBindings.findChildViewById(rootView, id);
      if (alertLogo == null) {
        break missingId;
      }

      id = R.id.verticalAlertLayout;
      ConstraintLayout verticalAlertLayout = ViewBindings.findChildViewById(rootView, id);
      if (verticalAlertLayout == null) {
        break missingId;
      }

      // The view found under R.id.textThirdLine is stored as warnningText. Renaming that id in the
      // layout would make this lookup fail.
      id = R.id.textThirdLine;
      TextView warnningText = ViewBindings.findChildViewById(rootView, id);
      if (warnningText == null) {
        break missingId;
      }

      id = R.id.webViewMassage;
      TextView webViewMassage = ViewBindings.findChildViewById(rootView, id);
      if (webViewMassage == null) {
        break missingId;
      }

      // The root is cast only after all nine lookups succeed. So a root that is not a
      // LinearLayoutCompat fails here with ClassCastException, not with the missing-view
      // exception.
      return new InputFormBinding((LinearLayoutCompat) rootView, customAlertViewLayout, okButton,
          xButton, emailEdittext, passwordEdittext, alertLogo, verticalAlertLayout, warnningText,
          webViewMassage);
    }
    // id holds the last id tried, which is the one that was not found. For example, if okButton is
    // absent, the message names R.id.okButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
