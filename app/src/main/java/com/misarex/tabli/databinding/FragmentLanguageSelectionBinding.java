/*
 * Binds the fragment_language_selection layout's ListView, inner RelativeLayout and TextView to
 * final fields. inflate creates the tree from the layout, and bind checks the three IDs in order.
 * It either returns a binding whose fields are all non-null or throws for the first ID it cannot
 * find.
 */
package com.misarex.tabli.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misarex.tabli.R;

public final class FragmentLanguageSelectionBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final ListView languageListview;

  @NonNull public final RelativeLayout relativeLayout;

  @NonNull public final TextView textForgotPassword;

  private FragmentLanguageSelectionBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView languageListview, @NonNull RelativeLayout relativeLayout,
      @NonNull TextView textForgotPassword) {
    this.rootView = rootView;
    this.languageListview = languageListview;
    this.relativeLayout = relativeLayout;
    this.textForgotPassword = textForgotPassword;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the parent only shapes the root's LayoutParams, then adds the
   * root by hand. A null parent with attachToParent true fails at addView.
   */
  @NonNull
  public static FragmentLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_language_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up language_listview, relative_layout and text_forgot_password in that order, and names
   * only the first missing one. The root must be a RelativeLayout for the cast when the binding is
   * built.
   */
  @NonNull
  public static FragmentLanguageSelectionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.language_listview;
      ListView languageListview = ViewBindings.findChildViewById(rootView, id);
      if (languageListview == null) {
        break missingId;
      }

      id = R.id.relative_layout;
      RelativeLayout relativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayout == null) {
        break missingId;
      }

      // text_forgot_password is also an ID in the help and settings layouts. The lookup stays
      // within this rootView's subtree, so it finds only this layout's view.
      id = R.id.text_forgot_password;
      TextView textForgotPassword = ViewBindings.findChildViewById(rootView, id);
      if (textForgotPassword == null) {
        break missingId;
      }

      return new FragmentLanguageSelectionBinding((RelativeLayout) rootView, languageListview,
          relativeLayout, textForgotPassword);
    }
    // id still holds the ID whose lookup returned null, and getResourceName turns it into the
    // package:id/name text of the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
