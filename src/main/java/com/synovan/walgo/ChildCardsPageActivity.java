/*
 * Lists the child cards of the parent card whose host ID arrives in the "parentHostId" extra, and
 * closes itself when that parent or its children are gone. onCreate registers a card-change
 * listener, and onDestroy removes it while the session is open. Each onStart calls refresh, which
 * rebuilds the layout, adapter and click handlers from CardManager data. The listener then keeps
 * the list current: any create, update or delete whose parent host ID matches this page reloads
 * the children on the UI thread.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.ui.ChildCardListAdapter;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.util.List;

/**
 * This activity displays the child cards of a parent card.
 */
public class ChildCardsPageActivity extends ManagedDialogsActivity {
  private static final String LOGTAG = "ChildCardsPageActivity";
  /**
   * Replaced on every refresh and also used by the listener, so the listener always updates the
   * adapter that is currently attached.
   */
  private ChildCardListAdapter adapter;
  /**
   * One instance is kept so that the same object registered in onCreate can be unregistered in
   * onDestroy.
   */
  private final RewardChangeListener rewardChangeListener = new RewardChangeListener();

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        // Registered once per activity instance, not per onStart, so callbacks keep arriving while
        // the page is stopped.
        CardManager.getInstance().registerCardChangeListener(rewardChangeListener);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Rebuilding on each start picks up changes made in screens opened from here, such as the card
    // view.
    refresh();
  }

  private void refresh() {
    // A missing extra yields 0, which is then looked up like any other host ID.
    long hostId = getIntent().getLongExtra("parentHostId", 0);
        CardManager cardMgr = CardManager.getInstance();
    // The parent is looked up as type 2 and cast to IssuedCard; a missing parent closes the page,
    // as update does.
    IssuedCard parentCard = (IssuedCard) cardMgr.getCard(hostId, BaseCard.TYPE_ISSUED_CARD);
    if (parentCard == null) {
      finish();
      return;
    }
    List<IssuedCard> childCards = cardMgr.getChildCards(parentCard);
    // The content view is set again on every refresh, so the views found below are fresh each
    // time.
    setContentView(R.layout.child_cards_page);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    TextView titleText = (TextView) findViewById(R.id.title);
    titleText.setText(parentCard.getName());
    ((ImageView) findViewById(R.id.cardImageFront)).setImageBitmap(parentCard.getSmallImage());

    ListView listView = getListView();
    adapter = new ChildCardListAdapter(this);
    adapter.setCards(childCards);


    // The list adapter is a new object on each refresh, and filtering is enabled on the same list
    // view.
    setListAdapter(adapter);

    // Set filter for search
    listView.setTextFilterEnabled(true);

    // on item click
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // When clicked, show the card
        Object object = adapter.getItem(position);
        // Items that are not Card instances are ignored on tap.
        if (object instanceof Card) {
          showCard((Card) object);
        }
      }
    });

    // on item long press
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(LOGTAG, "Long click position=" + position + ", id=" + id);
        Object item = adapter.getItem(position);
        if (item instanceof Reward) {
          Reward reward = (Reward) item;
          // Only rewards that the flipper accepts open it; all other long presses return false, so
          // the event is left unhandled.
          if (ChildCardFlipperActivity.isValidBarcodeReward(reward)) {
            Log.d(LOGTAG, "Starting reward flipper");
            Intent intent = new Intent(ChildCardsPageActivity.this,
                ChildCardFlipperActivity.class);
            intent.putExtra("parentHostId", reward.getParentCardHostId());
            intent.putExtra("hostId", reward.getHostId());
            startActivity(intent);
            return true;
          }
        }
        return false;
      }
    });

    // quick scan button
    if (ChildCardFlipperActivity.hasApplicableRewards(hostId)) {
      findViewById(R.id.quickScanContainer).setVisibility(View.VISIBLE);
      findViewById(R.id.quickScanBtn).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent intent = new Intent(ChildCardsPageActivity.this, ChildCardFlipperActivity.class);
          intent.putExtra("parentHostId", hostId);
          startActivity(intent);
        }
      });
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The listener is removed only while the session is still open.
    if (SessionManager.isSessionClosed() == false) {
            CardManager.getInstance().unregisterCardChangeListener(rewardChangeListener);
    }
  }

  private void showCard(Card card) {
    Intent intent = new Intent(this, CardViewActivity.class);
    intent.putExtra("hostId", card.getHostId());
    intent.putExtra("type", card.getType());
    // The request code identifies the card view's result; the view is also counted in the wallet
    // stats under the card's program ID.
    startActivityForResult(intent, AppConstants.ACTIVITY_ID_CARD_VIEW);
    getWalletApplication().getWalletStats().cardView(card.getProgramId());
  }

  class RewardChangeListener implements CardChangeListener {
    /**
     * Called when a new card is created.
     *
     * @param card The card that was created
     */
    public void cardCreated(BaseCard card) {
      update(card);
    }

    /**
     * Called when a card is updated.
     *
     * @param card The card that was updated
     */
    public void cardUpdated(BaseCard card) {
      update(card);
    }

    /**
     * Called when the card list is reloaded.
     */
    public void cardsReloaded() {
    }

    /**
     * Called when the card was deleted.
     *
     * @param card The card that was deleted
     */
    public void cardDeleted(BaseCard card) {
      update(card);
    }

    private void update(BaseCard card) {
      Log.d(LOGTAG, "update");
      long parentCardHostId = card.getParentCardHostId();
      long currentParentHostId = getIntent().getLongExtra("parentHostId", 0);
      // Changes to cards under any other parent are ignored; for example, a card whose parent host
      // ID is 7 does nothing on a page opened with parentHostId 5.
      if (parentCardHostId == currentParentHostId) {
        Log.d(LOGTAG, "parent card host id is same");
        // rebuild model
        runOnUiThread(new Runnable() {
          public void run() {
            Log.d(LOGTAG, "rebuild model");
            long hostId = getIntent().getLongExtra("parentHostId", 0);
            IssuedCard parentCard = (IssuedCard) CardManager.getInstance().getCard(hostId, BaseCard.TYPE_ISSUED_CARD);
            if (parentCard == null) {
              // parent card was deleted
              finish();
            } else {
              List<IssuedCard> childCards = CardManager.getInstance().getChildCards(parentCard);
              // A null or empty child list closes the page rather than showing an empty list.
              if (childCards == null || childCards.size() < 1) {
                // no cards left to show - close activity
                finish();
              } else {
                // update model
                adapter.setCards(childCards);
                long parentHostId = getIntent().getLongExtra("parentHostId", 0);
                // This path can only hide the quick-scan button; it becomes visible again only
                // through the next refresh in onStart.
                if (!ChildCardFlipperActivity.hasApplicableRewards(parentHostId)) {
                  // hide quick scan button
                  findViewById(R.id.quickScanContainer).setVisibility(View.GONE);
                }
              }
            }
          }
        });
      }
    }
  }
}
