package order;

import cn.drarito.framework.vedio.api.v3.bean.OrderInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;

import java.io.Serializable;

/**
 * The screen's side of the pay-to-play flow started by PlayUrl: it asks the user and answers
 * through the OrderConfirm. It travels in the player's extras, so it is Serializable.
 */
public interface PlayOrderCallback extends Serializable {

    /**
     * The order went through; the user confirms before playback is fetched again.
     */
    void confirmBuy(VideoDetailInfo info, OrderConfirm confirm);

    /**
     * Asks whether to buy the content at the price in orderInfo; pk is the play type sent with the
     * order.
     */
    void confirmOrder(VideoDetailInfo info, OrderInfo orderInfo, OrderConfirm confirm, int pk);

    /**
     * Opens the web page where the user orders the content.
     */
    void openOrderPage(String url);
}
