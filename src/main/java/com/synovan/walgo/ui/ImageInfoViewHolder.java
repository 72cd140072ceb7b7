/*
 * Shows the image of an ImageInfoField in the row's image view.
 */
package com.synovan.walgo.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.R;
import com.synovan.walgo.domain.ImageInfoField;

public class ImageInfoViewHolder extends ViewHolder {

    private final ImageView image;

    public ImageInfoViewHolder(View v) {
        image = (ImageView) v.findViewById(R.id.image);
    }

    @Override
    public boolean isApplicableFor(Object item) {
        return item instanceof ImageInfoField;
    }

    @Override
    public void populateData(Object item) {
        ImageInfoField imageInfoField = (ImageInfoField) item;
        Bitmap theImage = imageInfoField.getImage();
        // A field without a loaded bitmap falls back to loading it through CardManager's image DAO
        // by the field's image id, and whatever that returns is set on the view.
        if(theImage == null) {
            theImage = CardManager.getInstance().getImageDao().getImage(imageInfoField.getImageId());
        }
        image.setImageBitmap(theImage);
    }
}
