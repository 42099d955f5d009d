/*
 * Handles a click in GalleryFragment's category dialog: the clicked index picks the Category at
 * that position, which goes with the fragment's family id to its listener when one is set.
 */
package mobile9.fragment;

import android.content.DialogInterface;

import java.util.List;

import mobile9.backend.model.Category;

class CategoryDialogListener implements DialogInterface.OnClickListener {

    final GalleryFragment fragment;
    final List categories;

    CategoryDialogListener(GalleryFragment fragment, List categories) {
        this.fragment = fragment;
        this.categories = categories;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment.listener != null) {
            fragment.listener.onCategorySelected(fragment.galleryFamilyId, (Category) categories.get(which));
        }
    }
}
