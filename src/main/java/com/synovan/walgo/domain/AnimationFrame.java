/*
 * AnimationFrame pairs a bitmap with a display delay. Only imageId and delay go into JSON, so a
 * frame built from JSON has a null image until setImage is called.
 */
package com.synovan.walgo.domain;

import android.graphics.Bitmap;

import org.json.me.JSONObject;

/**
 * Object represents one frame of the small card image animation.
 */
public class AnimationFrame {

    private transient Bitmap image;
    private long imageId;
    private long delay;

    /**
     * imageId starts at 0 until setImageId gives the frame a stored image id.
     */
    public AnimationFrame(Bitmap image, long delay) {
        super();
        this.image = image;
        this.delay = delay;
        this.imageId = 0;
    }

    /**
     * Leaves image null; only the id and the delay are restored.
     */
    public AnimationFrame(final JSONObject json) {
        super();
        this.imageId = json.getLong("imageId");
        this.delay = json.getLong("delay");
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("imageId", imageId);
        json.put("delay", delay);
        return json;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public long getImageId() {
        return imageId;
    }

    public long getDelay() {
        return delay;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
