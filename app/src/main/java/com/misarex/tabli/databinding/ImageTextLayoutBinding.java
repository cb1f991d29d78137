/*
 * Binds the image_text_layout layout's top TextView, bottom TextView and ImageView to final
 * fields. inflate builds the tree from the layout and hands its root to bind. bind checks the
 * three IDs in turn and either returns a binding with all fields non-null or throws, naming the
 * first ID it cannot find.
 */
package com.misarex.tabli.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.misarex.tabli.R;

public final class ImageTextLayoutBinding implements ViewBinding {

  @NonNull private final RelativeLayout rootView;

  @NonNull public final TextView bottomText;

  @NonNull public final ImageView image;

  @NonNull public final TextView topText;

  /**
   * Only bind calls this. bottomText and topText are both TextView, so swapping them in bind's
   * call would compile but bind the wrong views.
   */
  private ImageTextLayoutBinding(@NonNull RelativeLayout rootView, @NonNull TextView bottomText,
      @NonNull ImageView image, @NonNull TextView topText) {
    this.rootView = rootView;
    this.bottomText = bottomText;
    this.image = image;
    this.topText = topText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageTextLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching so the parent only supplies LayoutParams, then adds the root
   * manually. A non-null parent is required whenever attachToParent is true.
   */
  @NonNull
  public static ImageTextLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.image_text_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up bottom_text, image and top_text in that order and reports only the first missing one.
   * The root must be a RelativeLayout for the cast when the binding is built.
   */
  @NonNull
  public static ImageTextLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.bottom_text;
      TextView bottomText = ViewBindings.findChildViewById(rootView, id);
      if (bottomText == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.top_text;
      TextView topText = ViewBindings.findChildViewById(rootView, id);
      if (topText == null) {
        break missingId;
      }

      return new ImageTextLayoutBinding((RelativeLayout) rootView, bottomText, image, topText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
