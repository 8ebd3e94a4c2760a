package push.client;

/**
 * onError runs on the client's callback thread; only onMessage is posted to the main thread.
 */
public interface PushListener {

	/**
	 * Called when the connection is lost.
	 */
	public void onError(ClientException e);
	
    /**
     * Called on the main thread when a message for this client arrives on a subscribed topic.
     *
     * @param topic the topic on which the message was received.
     * @param message the message received from the server.
     */
    public void onMessage(String topic, PushMessage message);
}
