/*
 * Gives typed access to the eight views of activity_setting: a version text, four switches, a
 * biometric row and two buttons. inflate builds the layout without attaching it, then passes its
 * root to bind. bind looks each view up by id in a fixed order. The first id not found is turned
 * into its resource name for the exception message. A layout edit that renames or drops one of
 * these ids therefore fails at bind, not at the first use of the view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBindings;

import res.R;

/**
 * View binding for the activity_setting layout. It is built only when every required view is found;
 * otherwise bind throws.
 */
public final class ActivitySettingBinding {
  /**
   * This is the layout root itself, cast in bind, so the layout's root element must be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView versionText;

  @NonNull
  public final SwitchCompat informationPushToggle;

  @NonNull
  public final SwitchCompat marketingPushToggle;

  @NonNull
  public final SwitchCompat etiquettePushToggle;

  @NonNull
  public final LinearLayout biometricLayout;

  @NonNull
  public final SwitchCompat biometricToggle;

  @NonNull
  public final Button openSettingsButton;

  @NonNull
  public final Button closeButton;

  private ActivitySettingBinding(@NonNull LinearLayout rootView, @NonNull TextView versionText, @NonNull SwitchCompat informationPushToggle, @NonNull SwitchCompat marketingPushToggle, @NonNull SwitchCompat etiquettePushToggle, @NonNull LinearLayout biometricLayout, @NonNull SwitchCompat biometricToggle, @NonNull Button openSettingsButton, @NonNull Button closeButton) {
    this.rootView = rootView;
    this.versionText = versionText;
    this.informationPushToggle = informationPushToggle;
    this.marketingPushToggle = marketingPushToggle;
    this.etiquettePushToggle = etiquettePushToggle;
    this.biometricLayout = biometricLayout;
    this.biometricToggle = biometricToggle;
    this.openSettingsButton = openSettingsButton;
    this.closeButton = closeButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is false here so the returned view is the layout root and not parent, while
    // parent still supplies layout params. Passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it names exactly the view that was
    // missing.
    int id;
    // Every failed lookup breaks out of this labeled block to the single error path below. A
    // complete set of views returns from inside it.
    missingId: {
      id = R.id.versionText;
      // Searches the descendants of the root. A view found with the wrong type fails this
      // assignment with ClassCastException instead of giving null.
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.informationPushToggle;
      SwitchCompat informationPushToggle = ViewBindings.findChildViewById(rootView, id);
      if (informationPushToggle == null) {
        break missingId;
      }

      id = R.id.marketingPushToggle;
      SwitchCompat marketingPushToggle = ViewBindings.findChildViewById(rootView, id);
      if (marketingPushToggle == null) {
        break missingId;
      }

      id = R.id.etiquettePushToggle;
      SwitchCompat etiquettePushToggle = ViewBindings.findChildViewById(rootView, id);
      if (etiquettePushToggle == null) {
        break missingId;
      }

      id = R.id.biometricLayout;
      LinearLayout biometricLayout = ViewBindings.findChildViewById(rootView, id);
      if (biometricLayout == null) {
        break missingId;
      }

      id = R.id.biometricToggle;
      SwitchCompat biometricToggle = ViewBindings.findChildViewById(rootView, id);
      if (biometricToggle == null) {
        break missingId;
      }

      id = R.id.openSettingsButton;
      Button openSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (openSettingsButton == null) {
        break missingId;
      }

      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The cast assumes the root of the layout is a LinearLayout.
      return new ActivitySettingBinding((LinearLayout) rootView, versionText, informationPushToggle, marketingPushToggle, etiquettePushToggle, biometricLayout, biometricToggle, openSettingsButton, closeButton);
    }
    // For a missing closeButton, the message ends in a name of the form package:id/closeButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
