/*
 * Shows a received card, found by host id and type, and lets the user accept or decline it. The
 * card comes from CardManager, and the activity finishes at once if it is not found. Both buttons
 * return the same host id and type extras and differ only in result code,
 * ACTIVITY_RESULT_ACCEPT_CARD or ACTIVITY_RESULT_DISCARD_CARD. Front and back images come from the
 * image store, are stamped as expired for an expired issued card, and are shown with a reflection.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.utils.ImageUtils;

public class IncomingCardViewActivity extends InteractionActivity {
	
	private static final String LOGTAG = "IncomingCardViewActivity";

	public static final String HOST_ID_KEY = "hostId";
	public static final String TYPE_KEY = "type";

	private BaseCard card;
	private ImageView frontImage;
	private ImageView backImage;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming_card_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		CardManager cardMgr = CardManager.getInstance();

		// A missing extra defaults to host id 0 and type 0, which are passed to the lookup like
		// any other values.
		long hostId = getIntent().getLongExtra(HOST_ID_KEY, 0L);
		final byte type = getIntent().getByteExtra(TYPE_KEY, (byte) 0);
		// The anonymous click listeners need an effectively final copy of the id to put into their
		// result.
		final long hostId0 = hostId;
		
		card = cardMgr.getCard(hostId, type);
		
		if(card == null){
			Log.d(LOGTAG, "Card not found: hostId=" + hostId);  
			finish();
			return;
		}
		
		frontImage = (ImageView) findViewById(R.id.cardImageFront);
		backImage = (ImageView) findViewById(R.id.cardImageBack);

		final Button acceptBtn = (Button) findViewById(R.id.accept);
		final Button declineBtn = (Button) findViewById(R.id.decline);
		
		acceptBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent data = new Intent();
				data.putExtra(HOST_ID_KEY, hostId0);
				data.putExtra(TYPE_KEY, type);								
				setResult(AppConstants.ACTIVITY_RESULT_ACCEPT_CARD, data);	
				finish();
			}
		});

		declineBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent data = new Intent();
				data.putExtra(HOST_ID_KEY, hostId0);
				data.putExtra(TYPE_KEY, type);								
				setResult(AppConstants.ACTIVITY_RESULT_DISCARD_CARD, data);	
				
				finish();
			}
		});
		
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(card.getName());
		
		// Both images are fetched by the ids stored on the card before the expiry check decides
		// whether to stamp them.
		Bitmap frontImg = cardMgr.getImageDao().getImage(card.getFrontImageId());
		Bitmap backImg = cardMgr.getImageDao().getImage(card.getBackImageId());
		
		if(card instanceof IssuedCard)
		{
			// This local shadows the field with the same card cast to IssuedCard so isExpired can
			// be called.
			IssuedCard card = (IssuedCard) this.card;
			if(card.isExpired()){
				frontImg = stampImage(frontImg, R.string.card_expired);
				backImg = stampImage(backImg, R.string.card_expired);
			}
		}		
							
		frontImage.setImageBitmap(new ImageUtils().createReflection(frontImg));
		backImage.setImageBitmap(new ImageUtils().createReflection(backImg));
	}
}
