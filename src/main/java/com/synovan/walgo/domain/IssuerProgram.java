/*
 * Describes one issuer program: an id, a name, a type, front and back images, and an ordered list
 * of typed fields. The images arrive as base64 strings and are decoded into bitmaps; toJSON
 * encodes them back the same way. Because the bitmaps are transient, Java serialization drops
 * them, and only the JSON form keeps them.
 */
package com.synovan.walgo.domain;

import android.graphics.Bitmap;

import com.synovan.walgo.utils.Base64;
import com.synovan.walgo.utils.ImageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Program description of issuer.
 */
public class IssuerProgram implements Serializable {

  private static final long serialVersionUID = 4749761125865986534L;

  private long id;

  private String name;

  private String type;

  /**
   * Transient, so this is null after the object is deserialized with Java serialization.
   */
  private transient Bitmap frontImage;

  private transient Bitmap backImage;

  private final List<Field> fields = new ArrayList<Field>();

  /**
   * Constructor for reading from JSON.
   *
   * @param js Json
   */
  public IssuerProgram(JSONObject js) {
    this.id = js.getLongOpt("id", 0);
    this.name = js.getString("name");
    this.type = js.getString("type");
    // Each image is decoded only when its key is present, so a missing view leaves that bitmap
    // null.
    String img64 = js.getString("front_view");
    if (img64 != null) {
      this.frontImage = ImageUtils.base64ToBitmap(img64);
    }
    img64 = js.getString("back_view");
    if (img64 != null) {
      this.backImage = ImageUtils.base64ToBitmap(img64);
    }
    JSONArray jsFields = js.getJSONArray("fields");
    if (jsFields != null) {
      for (int i = 0; i < jsFields.length(); i++) {
        this.fields.add(new Field(jsFields.getJSONObject(i)));
      }
    }
  }

  /**
   * @return json representation of this object
   */
  public JSONObject toJSON() {
    // The type and both images are written only when they are non-null. The "fields" array is
    // always written, even when it is empty.
    JSONObject js = new JSONObject()
        .put("id", id)
        .put("name", name);
    if (type != null) {
      js.put("type", type);
    }
    if (frontImage != null) {
      js.put("front_view", Base64.encode(ImageUtils.bitmap2byteArray(frontImage)));
    }
    if (backImage != null) {
      js.put("back_view", Base64.encode(ImageUtils.bitmap2byteArray(backImage)));
    }

    JSONArray jsFields = new JSONArray();
    for (Field f : fields) {
      jsFields.put(f.toJSON());
    }
    js.put("fields", jsFields);

    return js;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Bitmap getFrontImage() {
    return frontImage;
  }

  public void setFrontImage(Bitmap frontImage) {
    this.frontImage = frontImage;
  }

  public Bitmap getBackImage() {
    return backImage;
  }

  public void setBackImage(Bitmap backImage) {
    this.backImage = backImage;
  }

  public enum FieldType {
    Numeric, Text, Currency, Date, Email
  }

  public List<Field> getFields() {
    return fields;
  }

  /**
   * Field
   */
  public class Field implements Serializable {

    private static final long serialVersionUID = 5804175575348483920L;
    public long id;
    public FieldType type;
    public String prompt;
    public boolean isAutoGenerate;
    public boolean isScancode;
    public String value;

    /**
     * Field is an inner class, so each instance holds a reference to its IssuerProgram, and
     * serializing a Field also serializes that program.
     */
    public Field(JSONObject js) {
      this.id = js.getLongOpt("id", 0);
      // Enum.valueOf needs an exact, case-sensitive constant name such as "Numeric". Any other
      // string throws IllegalArgumentException, and a null throws NullPointerException.
      this.type = FieldType.valueOf(js.getString("type"));
      this.prompt = js.getString("prompt");
      this.isAutoGenerate = js.getBooleanOpt("auto_generate", false);
      this.isScancode = js.getBooleanOpt("scancode", false);
      this.value = js.getString("value");
    }

    public JSONObject toJSON() {
      // The id is written as a string built with Long.toString, while the constructor reads "id"
      // with getLongOpt.
      return new JSONObject()
          .put("id", Long.toString(id))
          .put("type", type.toString())
          .put("prompt", prompt)
          .put("auto_generate", isAutoGenerate)
          .put("scancode", isScancode)
          .put("value", value);
    }
  }
}
