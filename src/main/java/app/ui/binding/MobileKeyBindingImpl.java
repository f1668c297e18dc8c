/*
 * Concrete binding for the mobile-key layout. It drives the visibility of two confirmation layouts
 * from the view model's isFoldable LiveData. Changes are recorded in dirtyFlags under a lock: 0x1
 * for a new LiveData value, 0x2 for a new view model, 0x4 for invalidateAll. requestRebind later
 * runs executeBindings, which takes and clears the flags, re-registers the observer on the current
 * LiveData and makes one layout visible and the other invisible. The other views are only resolved
 * and passed up to MobileKeyBinding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.ixrarix.mobilekey.viewmodel.MobileKeyViewModel;

import res.R;

public class MobileKeyBindingImpl extends MobileKeyBinding {
  /**
   * Slots 0, 1 and 2 are not listed here. They hold the root, confirmationTopLayout and
   * confirmationBottomLayout, which mapBindings places by their binding tags rather than by id.
   */
  private static final SparseIntArray viewIndexes = new SparseIntArray();

  static {
    viewIndexes.put(R.id.videoViewLayout, 3);
    viewIndexes.put(R.id.videoLoadingAnimation, 4);
    viewIndexes.put(R.id.watchVideoTextView, 5);
    viewIndexes.put(R.id.watchVideoTitle, 6);
    viewIndexes.put(R.id.confirmationDataLayout, 7);
    viewIndexes.put(R.id.confirmationData1, 8);
    viewIndexes.put(R.id.instructionTextView, 9);
    viewIndexes.put(R.id.expiryTime, 10);
    viewIndexes.put(R.id.confirmationData3, 11);
    viewIndexes.put(R.id.ibroomLegendText, 12);
    viewIndexes.put(R.id.guestNameIndication, 13);
    viewIndexes.put(R.id.guestNameValue, 14);
    viewIndexes.put(R.id.primaryAnimation, 15);
    viewIndexes.put(R.id.secondaryAnimation, 16);
    viewIndexes.put(R.id.endTimeValue, 17);
    viewIndexes.put(R.id.confirmationData4, 18);
    viewIndexes.put(R.id.confirmationData2, 19);
    viewIndexes.put(R.id.floatingLegendText, 20);
    viewIndexes.put(R.id.btnMiddleCancel, 21);
    viewIndexes.put(R.id.doorTitle, 22);
    viewIndexes.put(R.id.verticalBorderFloatinLegend, 23);
    viewIndexes.put(R.id.endDateValue, 24);
    viewIndexes.put(R.id.endDateIndication, 25);
    viewIndexes.put(R.id.verticalBorderIbroomLegend, 26);
    viewIndexes.put(R.id.endTimeIndication, 27);
    viewIndexes.put(R.id.btnTopLeft, 28);
    viewIndexes.put(R.id.btnBottomCancel, 29);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  private long dirtyFlags;

  public MobileKeyBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 30 is the array size, covering slots 0 to 29.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 30, null, viewIndexes));
  }

  private MobileKeyBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 reserves one observed field, local id 0, for the isFoldable LiveData registered in
    // executeBindings.
    super(bindingComponent, root, 1
        , (android.widget.Button) bindings[29]
        , (android.widget.Button) bindings[21]
        , (android.widget.Button) bindings[28]
        , (com.airbnb.lottie.LottieAnimationView) bindings[15]
        , (com.airbnb.lottie.LottieAnimationView) bindings[16]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
        , (android.widget.LinearLayout) bindings[8]
        , (android.widget.LinearLayout) bindings[19]
        , (android.widget.LinearLayout) bindings[11]
        , (android.widget.LinearLayout) bindings[18]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[7]
        , (android.widget.TextView) bindings[22]
        , (android.widget.TextView) bindings[25]
        , (android.widget.TextView) bindings[24]
        , (android.widget.TextView) bindings[27]
        , (android.widget.TextView) bindings[17]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[20]
        , (android.widget.TextView) bindings[13]
        , (android.widget.TextView) bindings[14]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[9]
        , (android.view.View) bindings[23]
        , (android.view.View) bindings[26]
        , (com.airbnb.lottie.LottieAnimationView) bindings[4]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[6]
        );
    // Starting with every bit set keeps hasPendingBindings true until invalidateAll and the first
    // pass replace it.
    this.dirtyFlags = -1L;
    this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    // Clearing the tags that mapBindings used, on the root and the two bound layouts, leaves those
    // views untagged once they are mapped.
    this.confirmationTopLayout.setTag(null);
    this.confirmationBottomLayout.setTag(null);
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
      // Sets the invalidate-all bit 0x4, which falls inside the 0x7 mask, so the next
      // executeBindings recomputes both visibilities even if nothing else changed.
      dirtyFlags = 4L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        // Local field 0 is the only one registered, by updateLiveDataRegistration(0, ...) in
        // executeBindings.
        return onFoldableChanged((LiveData<Boolean>) object, fieldId);
    }
    return false;
  }
  private boolean onFoldableChanged(LiveData<Boolean> LiveData, int fieldId) {
    // LiveData changes are reported with fieldId 0, so any other id is ignored.
    if (fieldId != 0) {
      return false;
    }
    synchronized(this) {
      dirtyFlags |= 0x1L;
    }
    // Returning true after setting 0x1 tells the base class a rebind is needed.
    return true;
  }

  @Override
  public void setViewModel(@Nullable MobileKeyViewModel ViewModel) {
    this.mViewModel = ViewModel;
    synchronized(this) {
      dirtyFlags |= 0x2L;
    }
    // Property id 1 is the same id that setVariable accepts, so listeners for that property hear
    // of the new model.
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Property id 1 is the view model, as setViewModel notifies.
    if (variableId == 1) {
      setViewModel((MobileKeyViewModel) variable);
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    // The flags are copied and cleared under the lock. A change arriving while this pass runs sets
    // fresh bits and leads to another pass, instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    LiveData<java.lang.Boolean> viewModelIsFoldable = null;
    boolean viewModelIsFoldableBoolean = false;
    java.lang.Boolean viewModelIsFoldable1 = null;
    int bottomLayoutVisibility = 0;
    int topLayoutVisibility = 0;
    com.ixrarix.mobilekey.viewmodel.MobileKeyViewModel viewModel = mViewModel;

    // Any of bits 0x1, 0x2 or 0x4 means the foldable value may have changed.
    if ((dirtyFlags & 0x7L) != 0) {


      if (viewModel != null) {
        // read viewModel.isFoldable
        viewModelIsFoldable = viewModel.isFoldable();
      }
      // Registers for the current LiveData at local field 0, so a newly set view model's LiveData
      // is observed from now on; with a null value nothing is observed.
      updateLiveDataRegistration(0, viewModelIsFoldable);

      if (viewModelIsFoldable != null) {
        // read viewModel.isFoldable.getValue()
        viewModelIsFoldable1 = viewModelIsFoldable.getValue();
      }
      // read viewModel.isFoldable.getValue().booleanValue()
      viewModelIsFoldableBoolean = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsFoldable1);
      if((dirtyFlags & 0x7L) != 0) {
        if(viewModelIsFoldableBoolean) {
                dirtyFlags |= 0x50L;
        }
        else {
                dirtyFlags |= 0x28L;
        }
      }
        // read viewModel.isFoldable.getValue().booleanValue() ? android.view.View.VISIBLE : View.INVISIBLE
        bottomLayoutVisibility = ((viewModelIsFoldableBoolean) ? (View.VISIBLE) : (View.INVISIBLE));
        // read viewModel.isFoldable.getValue().booleanValue() ? android.view.View.INVISIBLE : View.VISIBLE
        topLayoutVisibility = ((viewModelIsFoldableBoolean) ? (View.INVISIBLE) : (View.VISIBLE));
    }
    if ((dirtyFlags & 0x7L) != 0) {

      // For example, with isFoldable holding true, the top layout is set INVISIBLE and the bottom
      // VISIBLE.
      this.confirmationTopLayout.setVisibility(topLayoutVisibility);
      this.confirmationBottomLayout.setVisibility(bottomLayoutVisibility);
    }
  }
}
