/*
 * View binding for the fragment-container layout. inflate builds the view tree, and bind resolves
 * each required child by id into a public final field. The root itself serves as fragmentBody, so
 * only three children are looked up. If any of them is absent, bind throws a NullPointerException
 * naming the first missing id, and no binding is created.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import res.R;

public final class FragmentContainerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout fragmentBody;

  @NonNull
  public final FragmentContainerView fragmentView;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final ImageView logoImage;

  private FragmentContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout fragmentBody, @NonNull FragmentContainerView fragmentView,
      @NonNull ConstraintLayout headerLayout, @NonNull ImageView logoImage) {
    this.rootView = rootView;
    this.fragmentBody = fragmentBody;
    this.fragmentView = fragmentView;
    this.headerLayout = headerLayout;
    this.logoImage = logoImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the parent only supplies
    // layout params; attaching is done separately below. When attachToParent is true, parent must
    // be non-null for addView to work.
    View root = inflater.inflate(R.layout.fragment_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentContainerBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first child view that is not found.
    int id;
    missingId: {
      // The root is cast here and also used as the private rootView, so a root that is not a
      // ConstraintLayout throws ClassCastException before any lookup.
      ConstraintLayout fragmentBody = (ConstraintLayout) rootView;

      id = R.id.fragmentView;
      // Each lookup is typed by the local variable. A view with the right id but a different class
      // fails with ClassCastException at that assignment, not with the missing-view exception.
      FragmentContainerView fragmentView = ViewBindings.findChildViewById(rootView, id);
      if (fragmentView == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      ConstraintLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.logoImage;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      return new FragmentContainerBinding((ConstraintLayout) rootView, fragmentBody, fragmentView,
          headerLayout, logoImage);
    }
    // getResourceName gives the full package:type/name form, which goes into the message; id still
    // holds whichever lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
