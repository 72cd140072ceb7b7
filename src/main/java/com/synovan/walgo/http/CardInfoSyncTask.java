/*
 * Keeps one issued card's info fields in step with the server. The constructor passes the card's
 * dynamic display URL, token, number, host id, current fields and encryption flag to InfoSyncTask.
 * When InfoSyncTask reports valid new fields, this class stores them on the card, saves the card
 * through CardManager and broadcasts the change.
 */
package com.synovan.walgo.http;

import android.util.Log;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.Task;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.IssuedCard;

public class CardInfoSyncTask extends InfoSyncTask {

	public static final String TYPE_SYNC_TASK = "CardInfoSyncTask";

	protected static final String LOGTAG = "CardInfoSyncTask";
	private final IssuedCard card;

	public CardInfoSyncTask(WalletApplication application, IssuedCard card) {
		super(application,
				TYPE_SYNC_TASK,
				card.getDynamicDisplayUrl(),
				card.getDdToken(),
				card.getNumber(),
				card.getHostId(),
				card.getInfoFields(),
				card.isEncrypted()
		);

		this.card = card;
	}

	@Override
	protected void infoFieldsUpdated(BaseInfoField[] fieldArray) {
		Log.d(LOGTAG, "Valid Info fields update received. Updating card and card view...");

		// Fields are set before the save and the broadcast so that both work with the new values.
		card.setInfoFields(fieldArray);

		CardManager.getInstance().updateCard(card);
		walletApplication.broadcastInfoFieldsUpdated(card);
	}

	@Override
	protected boolean compareWithTask(Task task) {
		// Two tasks match only when both are card sync tasks whose cards report the same host id.
		return task instanceof CardInfoSyncTask && ((CardInfoSyncTask) task).card.getHostId() == card.getHostId();
	}

}
