package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.ui.IncomingCardListAdapter;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

/**
 * Lists the incoming items for review. Each one is accepted or declined on its own screen, and the
 * next sync sends the decisions. The page closes once nothing is left.
 */
public class IncomingPageActivity extends ManagedDialogsActivity {

    private static final String LOGTAG = "IncomingPageActivity";

    private IncomingCardListAdapter adapter;

    /**
     * Held here because CardManager keeps listeners only through soft references.
     */
    private final CardChangeListener cardChangeListener = new CardChangeListener() {
        public void cardCreated(BaseCard card) {
            refreshOnUiThread();
        }

        public void cardUpdated(BaseCard card) {
            refreshOnUiThread();
        }

        public void cardDeleted(BaseCard card) {
            refreshOnUiThread();
        }

        public void cardsReloaded() {
            refreshOnUiThread();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_page);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setTitle(R.string.incoming_page_title);

        adapter = new IncomingCardListAdapter(this);
        setListAdapter(adapter);

        ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = adapter.getItem(position);
                if (item instanceof Card) {
                    showCard((Card) item);
                }
            }
        });

        // Runs before the selection and may already finish the page when nothing is incoming.
        refresh();

        // A negative index means no new item; the list then keeps its top position.
        int firstNewItem = adapter.getFirstNewItem();
        if (firstNewItem >= 0) {
            listView.setSelection(firstNewItem);
        }

        CardManager.getInstance().registerCardChangeListener(cardChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!SessionManager.isSessionClosed()) {
            CardManager.getInstance().unregisterCardChangeListener(cardChangeListener);
        }
    }

    private void refresh() {
        adapter.setCards(CardManager.getInstance().getIncomingCards());
        // An empty list closes the page. This also happens from refreshOnUiThread when a sync
        // removes the last item.
        if (adapter.getFirstCard() == null) {
            Log.d(LOGTAG, "no incoming items left");
            finish();
        }
    }

    /**
     * Card changes may be reported from a sync thread.
     */
    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                refresh();
            }
        });
    }

    private void showCard(Card card) {
        Intent intent;
        // Secure cards are activated by answering their prompts instead of being previewed.
        if (card.getType() == BaseCard.TYPE_SECURE_CARD) {
            intent = new Intent(this, SecureCardFormActivity.class);
            intent.putExtra(SecureCardFormActivity.HOST_ID_KEY, card.getHostId());
            // A secure card comes back as SECURE_CARD_ACTIVATED, or as accept or discard like a
            // preview.
            startActivityForResult(intent, AppConstants.ACTIVITY_ID_SECURE_CARD_FORM);
        } else {
            intent = new Intent(this, IncomingCardViewActivity.class);
            intent.putExtra(IncomingCardViewActivity.HOST_ID_KEY, card.getHostId());
            intent.putExtra(IncomingCardViewActivity.TYPE_KEY, card.getType());
            startActivityForResult(intent, AppConstants.ACTIVITY_ID_CARD_PREVIEW);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);

        // Both screens report back with the same result codes.
        if (requestCode == AppConstants.ACTIVITY_ID_CARD_PREVIEW || requestCode == AppConstants.ACTIVITY_ID_SECURE_CARD_FORM) {
            // Any other result, such as a cancelled preview, stores nothing.
            switch (resultCode) {
            // Both screens must return the host id and type under IncomingCardViewActivity's keys;
            // a missing extra reads as 0.
            case AppConstants.ACTIVITY_RESULT_ACCEPT_CARD:
                CardManager.getInstance().acceptIncomingCard(data.getLongExtra(IncomingCardViewActivity.HOST_ID_KEY, 0),
                        data.getByteExtra(IncomingCardViewActivity.TYPE_KEY, (byte) 0));
                // Each decision is synced right away rather than waiting for a later sync.
                getWalletApplication().sync();
                break;
            case AppConstants.ACTIVITY_RESULT_DISCARD_CARD:
                CardManager.getInstance().discardIncomingCard(data.getLongExtra(IncomingCardViewActivity.HOST_ID_KEY, 0),
                        data.getByteExtra(IncomingCardViewActivity.TYPE_KEY, (byte) 0));
                getWalletApplication().sync();
                break;
            case AppConstants.ACTIVITY_RESULT_SECURE_CARD_ACTIVATED:
                // The activated card is already stored as accepted; the sync confirms it.
                getWalletApplication().sync();
                break;
            }
            // Rebuilt after every result, so the page closes once the last item is decided.
            refresh();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
