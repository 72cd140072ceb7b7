/*
 * A card whose type always reads TYPE_MOCK_CARD. It is built from JSON, from a BaseCard, or from a
 * Card; only the Card constructor also copies the small image.
 */
package com.synovan.walgo.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class MockCard extends Card {

  private static final long serialVersionUID = -7856807568807657457L;

  public MockCard(JSONObject js) throws JSONException {
    super(TYPE_MOCK_CARD);
    fromJSON(js);
  }

  public MockCard(BaseCard card) {
    super(card);
  }

  public MockCard(Card other) {
    super(other);
    setSmallImage(other.getSmallImage());
  }

  /**
   * Returns the constant whatever type the base class has stored.
   */
  @Override
  public byte getType() {
    return TYPE_MOCK_CARD;
  }
}
