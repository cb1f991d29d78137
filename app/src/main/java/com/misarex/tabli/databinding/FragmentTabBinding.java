/*
 * Binds the fragment_tab layout's three RelativeLayout rows, logo ImageView and three separator
 * Views to final fields. inflate creates the view tree and passes its root to bind. bind checks
 * the seven IDs in order and either constructs the binding or throws, naming the first missing ID.
 * Every field is therefore non-null for the life of the binding.
 */
package com.misarex.tabli.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misarex.tabli.R;

public final class FragmentTabBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final RelativeLayout layoutContact;

  @NonNull public final RelativeLayout layoutLinkedin;

  @NonNull public final RelativeLayout layoutWebsite;

  @NonNull public final ImageView logo;

  @NonNull public final View separator1;

  @NonNull public final View separator2;

  @NonNull public final View separator3;

  /**
   * Private, called only from bind once all seven views were found. The three RelativeLayouts and
   * the three separators are same-typed runs, so the argument order in bind's call must match this
   * list exactly.
   */
  private FragmentTabBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout layoutContact, @NonNull RelativeLayout layoutLinkedin,
      @NonNull RelativeLayout layoutWebsite, @NonNull ImageView logo, @NonNull View separator1,
      @NonNull View separator2, @NonNull View separator3) {
    this.rootView = rootView;
    this.layoutContact = layoutContact;
    this.layoutLinkedin = layoutLinkedin;
    this.layoutWebsite = layoutWebsite;
    this.logo = logo;
    this.separator1 = separator1;
    this.separator2 = separator2;
    this.separator3 = separator3;
  }

  /**
   * Returns the root as a RelativeLayout, narrowing ViewBinding's View return type.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so the parent shapes the root's LayoutParams and the root
   * itself is returned, then adds it by hand. attachToParent true with a null parent fails at
   * addView.
   */
  @NonNull
  public static FragmentTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up layout_contact, layout_linkedin, layout_website, logo and separator_1 to separator_3
   * in that order. A break leaves id holding the first one that returned null, and the root must
   * be a RelativeLayout for the final cast.
   */
  @NonNull
  public static FragmentTabBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.layout_contact;
      RelativeLayout layoutContact = ViewBindings.findChildViewById(rootView, id);
      if (layoutContact == null) {
        break missingId;
      }

      id = R.id.layout_linkedin;
      RelativeLayout layoutLinkedin = ViewBindings.findChildViewById(rootView, id);
      if (layoutLinkedin == null) {
        break missingId;
      }

      id = R.id.layout_website;
      RelativeLayout layoutWebsite = ViewBindings.findChildViewById(rootView, id);
      if (layoutWebsite == null) {
        break missingId;
      }

      id = R.id.logo;
      // Assigning the generic lookup result to an ImageView makes a view of another class with
      // this ID fail with ClassCastException, not a null result.
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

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

      id = R.id.separator_3;
      View separator3 = ViewBindings.findChildViewById(rootView, id);
      if (separator3 == null) {
        break missingId;
      }

      return new FragmentTabBinding((RelativeLayout) rootView, layoutContact, layoutLinkedin,
          layoutWebsite, logo, separator1, separator2, separator3);
    }
    // Turns the first missing ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
