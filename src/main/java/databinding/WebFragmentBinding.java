/*
 * Binds the web_fragment layout's root FrameLayout and its lhMainWv web view into one object.
 * inflate builds the layout, attaches it only when asked, and passes the root to bind. bind looks
 * up the web view and throws when it is absent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import res.R;

/**
 * View binding for the web_fragment layout. It is built only when every required view is found;
 * otherwise bind throws.
 */
public final class WebFragmentBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView lhMainWv;

  private WebFragmentBinding(@NonNull FrameLayout rootView, @NonNull WebView lhMainWv) {
    this.rootView = rootView;
    this.lhMainWv = lhMainWv;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WebFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes inflate return the layout root rather than the parent;
    // addView then needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.web_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WebFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Leaving the labelled block skips the return, so id still names the missing view when the
    // throw is reached.
    missingId: {
      id = R.id.lhMainWv;
      WebView lhMainWv = ViewBindings.findChildViewById(rootView, id);
      if (lhMainWv == null) {
        break missingId;
      }

      // bind expects the root to be a FrameLayout; any other root makes this cast throw.
      return new WebFragmentBinding((FrameLayout) rootView, lhMainWv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
