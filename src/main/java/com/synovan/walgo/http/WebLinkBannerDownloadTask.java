/*
 * Downloads the banner image of one web link on an issued card and saves it through the image DAO.
 * It then records the new image id on the link, writes the card back and broadcasts that the
 * banner arrived. Nothing happens when the link has no banner URL or the download yields no
 * bitmap.
 */
package com.synovan.walgo.http;

import android.graphics.Bitmap;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.utils.StringUtils;

public class WebLinkBannerDownloadTask extends HttpTask {
    public static final String TYPE_WL_BANNER_DOWNLOAD_TASK = "WebLinkBannerDownloadTask";
    protected WalletApplication walletApplication;
    private IssuedCard card;
    private WebLink webLink;

    public WebLinkBannerDownloadTask(WalletApplication walletApplication, IssuedCard card, WebLink link) {
        // No URL is given here because the banner URL is passed straight to getImage.
        super(walletApplication.getHttpClient(), TYPE_WL_BANNER_DOWNLOAD_TASK, null, null, false, "GET");
        this.walletApplication = walletApplication;
        this.card = card;
        this.webLink = link;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (StringUtils.hasLength(webLink.getBannerUrl())) {
            Bitmap bitmap = super.getImage(webLink.getBannerUrl());
            if (bitmap != null) {
                long webLinkBannerImageId = CardManager.getInstance().getImageDao().saveImage(bitmap, false);
                webLink.setBannerImageId(webLinkBannerImageId);
                CardManager.getInstance().updateCard(card);
                walletApplication.broadcastWeblinkBannerDownloaded(card);
            }
        }
        return null;
    }

}
