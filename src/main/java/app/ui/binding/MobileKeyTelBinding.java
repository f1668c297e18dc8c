/*
 * Wraps the mobile_key_tel layout, whose root is itself the RecyclerView. rvTel and getRoot()
 * return the same list. inflate creates the view, and bind only casts it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import res.R;

/**
 * View binding for the mobile_key_tel layout, whose root view is its only view.
 */
public final class MobileKeyTelBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView rvTel;

  private MobileKeyTelBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView rvTel) {
    this.rootView = rootView;
    this.rvTel = rvTel;
  }

  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static MobileKeyTelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MobileKeyTelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the root, not parent, is passed to bind. attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.mobile_key_tel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MobileKeyTelBinding bind(@NonNull View rootView) {
    // There is no id lookup, so a root that is not a RecyclerView fails here with
    // ClassCastException.
    RecyclerView rvTel = (RecyclerView) rootView;
    return new MobileKeyTelBinding(rvTel, rvTel);
  }
}
