/*
 * Wraps the mobile_key_guide layout: a LinearLayout root with two buttons, btnNotShowAgain and
 * btnClose. inflate creates the layout without attaching it and passes its root to bind. bind
 * finds both buttons by id in a fixed order. The first one missing is reported by its resource
 * name in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import res.R;

/**
 * View binding for the mobile_key_guide layout. It is built only when every required view is found;
 * otherwise bind throws.
 */
public final class MobileKeyGuideBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNotShowAgain;

  @NonNull
  public final Button btnClose;

  private MobileKeyGuideBinding(@NonNull LinearLayout rootView, @NonNull Button btnNotShowAgain, @NonNull Button btnClose) {
    this.rootView = rootView;
    this.btnNotShowAgain = btnNotShowAgain;
    this.btnClose = btnClose;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileKeyGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileKeyGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens separately, so bind always
    // receives the layout root.
    View root = inflater.inflate(R.layout.mobile_key_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileKeyGuideBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block to the error path below. If both buttons
    // are found, bind returns from inside it.
    missingId: {
      // This button is checked first, so when both buttons are missing, the error names
      // btnNotShowAgain.
      id = R.id.btnNotShowAgain;
      Button btnNotShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (btnNotShowAgain == null) {
        break missingId;
      }

      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      // The cast assumes the root of the layout is a LinearLayout.
      return new MobileKeyGuideBinding((LinearLayout) rootView, btnNotShowAgain, btnClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
