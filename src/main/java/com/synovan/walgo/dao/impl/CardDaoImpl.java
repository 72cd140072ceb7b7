/*
 * Persists every kind of card in the cards table as JSON, with DaoBaseJson doing the storage. Each
 * card is encrypted or not according to its own isEncrypted flag. On read, the JSON's type field
 * picks which concrete card class to build. Encrypted cards are returned only while a session is
 * logged in, because listing otherwise filters to unencrypted rows.
 */
package com.synovan.walgo.dao.impl;

import android.util.Log;

import com.synovan.walgo.dao.CardDao;
import com.synovan.walgo.dao.DaoBaseJson;
import com.synovan.walgo.dao.RecordMapper;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.MockCard;
import com.synovan.walgo.domain.Notification;
import com.synovan.walgo.domain.PhotoCard;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.domain.SecureCard;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.util.List;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CardDaoImpl extends DaoBaseJson<Card> implements CardDao {

    private static final String LOGTAG = "CardDaoImpl";
    private static final String DATABASE_TABLE = "cards";

    private static RecordMapper<Card> recordMapper = new RecordMapper<Card>() {
        @Override
        public Card mapRecord(long id, byte[] data) {
            return CardDaoImpl.deserialize(id, data);
        }
    };

    @Override
    public String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    protected RecordMapper<Card> getRecordMapper() {
        return recordMapper;
    }

    private static Card deserialize(long id, byte[] bytes) {
        Card card;
        try {
            JSONObject json = new JSONObject(new String(bytes));
            // A missing type becomes -1, which no case matches, so it falls through to the
            // unknown-type error.
            int type = json.getIntOpt("type", -1);
            switch (type) {
                case BaseCard.TYPE_MOCK_CARD:
                    card = new MockCard(json);
                    break;
                case BaseCard.TYPE_ISSUED_CARD:
                    card = new IssuedCard(json);
                    break;
                case BaseCard.TYPE_REWARD:
                    card = new Reward(json);
                    break;
                case BaseCard.TYPE_SECURE_CARD:
                    card = new SecureCard(json);
                    break;
                case BaseCard.TYPE_PHOTO_CARD:
                    card = new PhotoCard(json);
                    break;
                case BaseCard.TYPE_NOTIFICATION:
                    card = new Notification(json);
                    break;

                default:
                    // Inside loadAll this exception drops just this card; the other cards still
                    // load.
                    throw new WalletRuntimeException("Unknown card type:" + type);
            }
            // No id is set here; DaoBaseJson stamps the row id onto the card after mapping.
            return card;
        } catch (JSONException e) {
            Log.e(LOGTAG, "deserializeCard():Failed to deserialize card from JSON: " + e.getMessage());
            throw new WalletRuntimeException(e);
        }
    }

    @Override
    public void addCard(Card card) {
        // The card's own flag decides both whether the JSON is encrypted and what enc value is
        // stored. For example, a card whose isEncrypted is true is written with enc 1 and is left
        // out of loadAll whenever no session is logged in.
        super.addRecord(card, card.isEncrypted());
    }

    @Override
    public void deleteCard(Card card) {
        super.deleteRecord(card.getId());
    }

    @Override
    public List<Card> loadAll() {
        return super.getAllRecords();
    }

    @Override
    public void updateCard(Card card) {
        super.updateRecord(card, card.isEncrypted());
    }

}
