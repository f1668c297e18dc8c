/*
 * Wraps the activity_popup_web layout, whose root is a FragmentContainerView. getRoot() and
 * fragmentContainer return the same object. inflate creates the view, and bind only casts the
 * root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;

import res.R;

/**
 * View binding for the activity_popup_web layout, whose root view is its only view.
 */
public final class ActivityPopupWebBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  private ActivityPopupWebBinding(@NonNull FragmentContainerView rootView, @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPopupWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPopupWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent gives the root its layout params, while attaching later keeps the returned
    // view the layout root. attachToParent with a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_popup_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPopupWebBinding bind(@NonNull View rootView) {
    // There is no id lookup, so a root of another type fails here with ClassCastException.
    FragmentContainerView fragmentContainer = (FragmentContainerView) rootView;
    return new ActivityPopupWebBinding(fragmentContainer, fragmentContainer);
  }
}
