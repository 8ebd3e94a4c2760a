package cn.drarito.mobile.tv.utils;

import java.util.Map;

/**
 * Sends a play order to the set-top box over MQTT (MqttManager) when no box is connected on the
 * LAN. The callback hears onSuccess when the box confirms receipt, onFailure when MQTT is not
 * connected or no receipt arrives in time.
 */
public class OrderManager {

    private static final OrderManager INSTANCE = new OrderManager();

    public static OrderManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param order the command built by SessionManager.createOrder (SmartManager play params)
     */
    public void request(Map<String, String> order, final OrderCallback callback) {
        MqttManager.getInstance().send(order, new MqttManager.MqttCallback() {
            @Override
            public void onFail() {
                if (callback != null) {
                    callback.onFailure();
                }
            }

            @Override
            public void onStbReceipt() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public interface OrderCallback {
        void onSuccess();

        void onFailure();
    }
}
