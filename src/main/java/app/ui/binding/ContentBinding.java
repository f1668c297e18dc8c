/*
 * Holds the views of the content layout for the data-binding library. Each child view is a public
 * final field that the constructor assigns once. The two static inflate methods create an instance
 * from R.layout.content. The class is abstract: ContentBindingImpl resolves the views and passes
 * them up, and ViewDataBinding.inflateInternal picks that implementation for the layout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import res.R;

public abstract class ContentBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonConfirm;

  @NonNull
  public final ImageView iconImageView;

  @NonNull
  public final ConstraintLayout iemLayout;

  @NonNull
  public final LinearLayoutCompat leftLayout;

  @NonNull
  public final LinearLayoutCompat rightLayout;

  @NonNull
  public final ConstraintLayout siteLayout;

  @NonNull
  public final TextView textBasic;

  @NonNull
  public final TextView textBold;

  @NonNull
  public final TextView textBoldHigh;

  @NonNull
  public final TextView textBoldLow;

  @NonNull
  public final TextView textFourthLine;

  @NonNull
  public final TextView textNormal;

  @NonNull
  public final TextView textSupplement;

  @NonNull
  public final TextView textThirdLine;

  @NonNull
  public final View viewDivider;

  /**
   * _localFieldCount goes to ViewDataBinding, which sizes its table of observed fields by it;
   * ContentBindingImpl passes 0 because this layout observes nothing. The view arguments are
   * stored as given, in the same order as the fields, so a subclass must pass them in exactly this
   * order.
   */
  protected ContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button buttonBack, Button buttonConfirm, ImageView iconImageView, ConstraintLayout iemLayout,
      LinearLayoutCompat leftLayout, LinearLayoutCompat rightLayout, ConstraintLayout siteLayout,
      TextView textBasic, TextView textBold, TextView textBoldHigh, TextView textBoldLow,
      TextView textFourthLine, TextView textNormal, TextView textSupplement, TextView textThirdLine,
      View viewDivider) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonBack = buttonBack;
    this.buttonConfirm = buttonConfirm;
    this.iconImageView = iconImageView;
    this.iemLayout = iemLayout;
    this.leftLayout = leftLayout;
    this.rightLayout = rightLayout;
    this.siteLayout = siteLayout;
    this.textBasic = textBasic;
    this.textBold = textBold;
    this.textBoldHigh = textBoldHigh;
    this.textBoldLow = textBoldLow;
    this.textFourthLine = textFourthLine;
    this.textNormal = textNormal;
    this.textSupplement = textSupplement;
    this.textThirdLine = textThirdLine;
    this.viewDivider = viewDivider;
  }

  @NonNull
  public static ContentBinding inflate(@NonNull LayoutInflater inflater) {
    DataBindingUtil.getDefaultComponent();
    // Delegates with a null component, so the layout is inflated without any DataBindingComponent.
    return inflate(inflater, null);
  }

  @NonNull
  public static ContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToRoot false. The root gets no layout params from a parent
    // and is not added to any hierarchy, so the caller must attach getRoot() itself.
    return ViewDataBinding.inflateInternal(inflater, R.layout.content, null, false, component);
  }
}
