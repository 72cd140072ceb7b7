/*
 * Models an info field that shows an image. It stores the id of a stored image, which is written
 * to JSON under "imgId", and the loaded Bitmap is kept only in memory. Both constructors mark the
 * field as TYPE_IMAGE. Deleting the field removes the stored image through the card manager's
 * image DAO.
 */
package com.synovan.walgo.domain;

import android.graphics.Bitmap;

import com.synovan.walgo.CardManager;

import org.json.me.JSONObject;

public class ImageInfoField extends BaseInfoField {
  private long imageId;
  private Bitmap image;
  private static final String JSON_IMAGE_ID = "imgId";

  public ImageInfoField(JSONObject data) {
    super(data);
    setImageId(data.getLongOpt(JSON_IMAGE_ID, 0));
    setType(TYPE_IMAGE);
  }

  public ImageInfoField(String ref, String url, String urlTag, long iconId) {
    super(ref, url, urlTag);
    setImageId(iconId);
    setType(TYPE_IMAGE);
  }

  /**
   * Adds "imgId" first and then lets the base class write its own keys into the same object.
   */
  @Override
  protected JSONObject toJSONInternal(JSONObject js) {
    js.put(JSON_IMAGE_ID, imageId);
    return super.toJSONInternal(js);
  }

  public long getImageId() {
    return imageId;
  }

  public void setImageId(long imageId) {
    this.imageId = imageId;
  }

  public Bitmap getImage() {
    return image;
  }

  public void setImage(Bitmap image) {
    this.image = image;
  }

  /**
   * Only a positive id reaches the DAO. After deletion the id is set to -1, so a second call does
   * nothing.
   */
  @Override
  public void delete() {
    if (imageId > 0) {
      CardManager.getInstance().getImageDao().deleteImage(imageId);
      imageId = -1;
    }
  }
}
