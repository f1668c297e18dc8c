/*
 * Abstract data-binding holder for the mobile-key layout. It exposes the layout's buttons, Lottie
 * animation views, layouts and text views as public final fields, and carries one layout variable:
 * the MobileKeyViewModel in mViewModel. MobileKeyBindingImpl supplies the views through the
 * protected constructor and implements setViewModel. The static inflate methods create an instance
 * from R.layout.mobile_key through ViewDataBinding.inflateInternal.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.ixrarix.mobilekey.viewmodel.MobileKeyViewModel;

import res.R;

public abstract class MobileKeyBinding extends ViewDataBinding {
  @NonNull
  public final Button btnBottomCancel;

  @NonNull
  public final Button btnMiddleCancel;

  @NonNull
  public final Button btnTopLeft;

  @NonNull
  public final LottieAnimationView primaryAnimation;

  @NonNull
  public final LottieAnimationView secondaryAnimation;

  /**
   * Its visibility is set in MobileKeyBindingImpl.executeBindings: VISIBLE when the view model
   * reports not foldable, INVISIBLE otherwise.
   */
  @NonNull
  public final ConstraintLayout confirmationTopLayout;

  /**
   * The counterpart of confirmationTopLayout: VISIBLE only when the view model's foldable value is
   * true, so at most one of the two is shown after each binding pass.
   */
  @NonNull
  public final ConstraintLayout confirmationBottomLayout;

  @NonNull
  public final LinearLayout confirmationData1;

  @NonNull
  public final LinearLayout confirmationData2;

  @NonNull
  public final LinearLayout confirmationData3;

  @NonNull
  public final LinearLayout confirmationData4;

  @NonNull
  public final ConstraintLayout confirmationDataLayout;

  @NonNull
  public final TextView doorTitle;

  @NonNull
  public final TextView endDateIndication;

  @NonNull
  public final TextView endDateValue;

  @NonNull
  public final TextView endTimeIndication;

  @NonNull
  public final TextView endTimeValue;

  @NonNull
  public final TextView expiryTime;

  @NonNull
  public final TextView floatingLegendText;

  @NonNull
  public final TextView guestNameIndication;

  @NonNull
  public final TextView guestNameValue;

  @NonNull
  public final TextView ibroomLegendText;

  @NonNull
  public final TextView instructionTextView;

  @NonNull
  public final View verticalBorderFloatinLegend;

  @NonNull
  public final View verticalBorderIbroomLegend;

  @NonNull
  public final LottieAnimationView videoLoadingAnimation;

  @NonNull
  public final ConstraintLayout videoViewLayout;

  @NonNull
  public final TextView watchVideoTextView;

  @NonNull
  public final TextView watchVideoTitle;

  /**
   * Written only by the subclass's setViewModel and read in executeBindings; null is allowed and
   * makes the foldable value read as false.
   */
  protected MobileKeyViewModel mViewModel;

  /**
   * _localFieldCount sizes the base class's table of observed fields; MobileKeyBindingImpl passes
   * 1 for its single LiveData. The view arguments are stored in the order given, so the subclass
   * must pass them in this parameter order.
   */
  protected MobileKeyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnBottomCancel, Button btnMiddleCancel, Button btnTopLeft,
      LottieAnimationView primaryAnimation, LottieAnimationView secondaryAnimation,
      ConstraintLayout confirmationTopLayout, ConstraintLayout confirmationBottomLayout,
      LinearLayout confirmationData1, LinearLayout confirmationData2, LinearLayout confirmationData3,
      LinearLayout confirmationData4, ConstraintLayout confirmationDataLayout, TextView doorTitle,
      TextView endDateIndication, TextView endDateValue, TextView endTimeIndication,
      TextView endTimeValue, TextView expiryTime, TextView floatingLegendText,
      TextView guestNameIndication, TextView guestNameValue, TextView ibroomLegendText,
      TextView instructionTextView, View verticalBorderFloatinLegend, View verticalBorderIbroomLegend,
      LottieAnimationView videoLoadingAnimation, ConstraintLayout videoViewLayout,
      TextView watchVideoTextView, TextView watchVideoTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBottomCancel = btnBottomCancel;
    this.btnMiddleCancel = btnMiddleCancel;
    this.btnTopLeft = btnTopLeft;
    this.primaryAnimation = primaryAnimation;
    this.secondaryAnimation = secondaryAnimation;
    this.confirmationTopLayout = confirmationTopLayout;
    this.confirmationBottomLayout = confirmationBottomLayout;
    this.confirmationData1 = confirmationData1;
    this.confirmationData2 = confirmationData2;
    this.confirmationData3 = confirmationData3;
    this.confirmationData4 = confirmationData4;
    this.confirmationDataLayout = confirmationDataLayout;
    this.doorTitle = doorTitle;
    this.endDateIndication = endDateIndication;
    this.endDateValue = endDateValue;
    this.endTimeIndication = endTimeIndication;
    this.endTimeValue = endTimeValue;
    this.expiryTime = expiryTime;
    this.floatingLegendText = floatingLegendText;
    this.guestNameIndication = guestNameIndication;
    this.guestNameValue = guestNameValue;
    this.ibroomLegendText = ibroomLegendText;
    this.instructionTextView = instructionTextView;
    this.verticalBorderFloatinLegend = verticalBorderFloatinLegend;
    this.verticalBorderIbroomLegend = verticalBorderIbroomLegend;
    this.videoLoadingAnimation = videoLoadingAnimation;
    this.videoViewLayout = videoViewLayout;
    this.watchVideoTextView = watchVideoTextView;
    this.watchVideoTitle = watchVideoTitle;
  }

  /**
   * Implementations store the model, mark it dirty and schedule a rebind; the visible layouts
   * change only when that rebind runs, not during this call.
   */
  public abstract void setViewModel(@Nullable MobileKeyViewModel viewModel);

  @NonNull
  public static MobileKeyBinding inflate(@NonNull LayoutInflater inflater) {
    DataBindingUtil.getDefaultComponent();
    // Delegates with a null component, so the layout is inflated without any DataBindingComponent.
    return inflate(inflater, null);
  }

  @NonNull
  public static MobileKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false, so the caller must add getRoot() to a
    // hierarchy itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.mobile_key, null, false, component);
  }
}
