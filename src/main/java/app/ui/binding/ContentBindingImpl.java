/*
 * Concrete binding for the content layout. The static viewIndexes table maps each child view id to
 * a slot in the array that mapBindings fills while walking the inflated tree. The private
 * constructor casts each slot to its view type and hands the views to ContentBinding in field
 * order. The layout declares no variables and observes no fields, so dirtyFlags only records that
 * a first pass is pending, and executeBindings just clears it.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import res.R;

public class ContentBindingImpl extends ContentBinding {
  /**
   * Slot 0 is not listed here; it holds the root view, which the constructor reads back from
   * bindings[0].
   */
  private static final SparseIntArray viewIndexes = new SparseIntArray();

  static {
    viewIndexes.put(R.id.siteLayout, 1);
    viewIndexes.put(R.id.buttonBack, 2);
    viewIndexes.put(R.id.iemLayout, 3);
    viewIndexes.put(R.id.textThirdLine, 4);
    viewIndexes.put(R.id.iconImageView, 5);
    viewIndexes.put(R.id.textBoldHigh, 6);
    viewIndexes.put(R.id.textBoldLow, 7);
    viewIndexes.put(R.id.viewDivider, 8);
    viewIndexes.put(R.id.textNormal, 9);
    viewIndexes.put(R.id.textSupplement, 10);
    viewIndexes.put(R.id.textBasic, 11);
    viewIndexes.put(R.id.textBold, 12);
    viewIndexes.put(R.id.textFourthLine, 13);
    viewIndexes.put(R.id.leftLayout, 14);
    viewIndexes.put(R.id.rightLayout, 15);
    viewIndexes.put(R.id.buttonConfirm, 16);
  }

  @NonNull
  private final LinearLayoutCompat rootLayout;

  private long dirtyFlags;

  public ContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 17 is the array size: the root in slot 0 plus the 16 ids mapped in slots 1 to 16.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, null, viewIndexes));
  }

  private ContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The cast order must match ContentBinding's constructor parameters; for example, buttonBack
    // comes from slot 2 because R.id.buttonBack maps to 2.
    super(bindingComponent, root, 0
        , (android.widget.Button) bindings[2]
        , (android.widget.Button) bindings[16]
        , (android.widget.ImageView) bindings[5]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[14]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[15]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (android.widget.TextView) bindings[11]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[13]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[4]
        , (android.view.View) bindings[8]
        );
    // Starting with every bit set keeps hasPendingBindings true until the first executeBindings
    // runs.
    this.dirtyFlags = -1L;
    this.rootLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[0];
    this.rootLayout.setTag(null);
    // Stores this binding on the root view so that DataBindingUtil.getBinding can find it from the
    // root later.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (dirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
      // Any non-zero value marks a pass as pending; requestRebind then schedules executeBindings,
      // which sets it back to 0.
      dirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // The layout declares no variables.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      dirtyFlags = 0L;
      return;
    }
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No field is registered for observation, so no change can mark this binding dirty.
    return false;
  }
}
