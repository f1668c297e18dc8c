/*
 * Maps the two data-binding layouts, mobile_key and content, to their binding classes. getLayoutId
 * turns a root tag into the layout id that getDataBinder then matches.
 */
package androidx.databinding;

import android.view.View;

import app.ui.binding.ContentBindingImpl;
import app.ui.binding.MobileKeyBindingImpl;

import res.R;

/**
 * The app's data-binding mapper, which DataBindingUtil loads by this name: it maps each data-binding
 * layout to its binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    if (layoutId == R.layout.mobile_key) {
      return new MobileKeyBindingImpl(component, view);
    }
    if (layoutId == R.layout.content) {
      return new ContentBindingImpl(component, view);
    }
    // Any layout id other than the two above yields null rather than a binding.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Bindings built from several root views are not mapped, so this always yields null.
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/mobile_key_0".equals(tag)) {
      return R.layout.mobile_key;
    }
    if ("layout/content_0".equals(tag)) {
      return R.layout.content;
    }
    // An unknown tag gives 0, which is never a valid Android resource id.
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only binding variable id 1 has a name, viewModel; every other id gives null.
    return localId == 1 ? "viewModel" : null;
  }
}
