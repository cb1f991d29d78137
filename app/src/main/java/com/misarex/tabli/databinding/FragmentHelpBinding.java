/*
 * Binds the six ID'd child views of the fragment_help layout to final fields. inflate builds the
 * view tree and passes its root to bind, which checks each ID in turn and throws, naming the first
 * one it cannot find. A binding exists only when all six lookups succeeded, so its fields are
 * never null.
 */
package com.misarex.tabli.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misarex.tabli.R;

public final class FragmentHelpBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final RelativeLayout layoutDevelopedBy;

  @NonNull public final RelativeLayout layoutLanguage;

  @NonNull public final View separator1;

  @NonNull public final View separator2;

  @NonNull public final TextView textForgotPassword;

  @NonNull public final RelativeLayout title;

  /**
   * Private: only bind calls it, after every lookup has returned a view. The argument order must
   * match bind's call, since the two separator Views and the RelativeLayouts sit next to
   * same-typed parameters and a swap would compile.
   */
  private FragmentHelpBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutDevelopedBy, @NonNull RelativeLayout layoutLanguage,
      @NonNull View separator1, @NonNull View separator2, @NonNull TextView textForgotPassword,
      @NonNull RelativeLayout title) {
    this.rootView = rootView;
    this.layoutDevelopedBy = layoutDevelopedBy;
    this.layoutLanguage = layoutLanguage;
    this.separator1 = separator1;
    this.separator2 = separator2;
    this.textForgotPassword = textForgotPassword;
    this.title = title;
  }

  /**
   * Returns the root typed as RelativeLayout, narrowing ViewBinding's View return type.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the parent still supplies the root's LayoutParams while
   * the root itself is returned. It then adds the root by hand, which needs a non-null parent
   * whenever attachToParent is true.
   */
  @NonNull
  public static FragmentHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the same six IDs as FragmentSettingsBinding.bind. Each lookup is limited to the
   * subtree under the given rootView, so identical IDs in the two layouts don't clash.
   */
  @NonNull
  public static FragmentHelpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.layout_developed_by;
      RelativeLayout layoutDevelopedBy = ViewBindings.findChildViewById(rootView, id);
      if (layoutDevelopedBy == null) {
        break missingId;
      }

      id = R.id.layout_language;
      RelativeLayout layoutLanguage = ViewBindings.findChildViewById(rootView, id);
      if (layoutLanguage == null) {
        break missingId;
      }

      // The separators are looked up as plain View, so a view of any type with these IDs satisfies
      // the binding.
      id = R.id.separator_1;
      View separator1 = ViewBindings.findChildViewById(rootView, id);
      if (separator1 == null) {
        break missingId;
      }

      id = R.id.separator_2;
      View separator2 = ViewBindings.findChildViewById(rootView, id);
      if (separator2 == null) {
        break missingId;
      }

      id = R.id.text_forgot_password;
      TextView textForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (textForgotPassword == null) {
        break missingId;
      }

      id = R.id.title;
      RelativeLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentHelpBinding((RelativeLayout) rootView, layoutDevelopedBy, layoutLanguage,
          separator1, separator2, textForgotPassword, title);
    }
    // After a break, id holds the first missing ID, and the message gives its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
