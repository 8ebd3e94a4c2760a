/*
 * Wraps a delivery token from the push library so applications see a narrower interface; getTopics
 * and isComplete forward directly to the wrapped token.
 */
package push.client;

import com.itv.android.cpush.core.CrystalException;
import com.itv.android.cpush.core.CrystalPushMessage;
import com.itv.android.cpush.core.ICrystalPushDeliveryToken;

/**
 * 对 ICrystalPushDeliveryToken 的封装.
 */
public class DeliveryToken {

	//mqtt原有的deliverytoken对象
	public ICrystalPushDeliveryToken token;
	/**
	 * 将原有的deliverytoken对象做一层封装,实现其中只暴露应用所需的方法
	 *
	 */
	public DeliveryToken(ICrystalPushDeliveryToken token){
		this.token = token;
	}
	public Exception getException(){
		// Copies only the message text into a new plain Exception, so the original exception type,
		// cause and stack trace are not passed on.
		return new Exception(token.getException().getMessage());
	}
	public CrystalPushMessage getPushMessage() throws CrystalException{
		return null;
	}
	public int getStatus(){
		return 0;
		
	}
	public String[] getTopics() {
		return token.getTopics();
	}
	public Object getUserContext() {
		return null;
		
	}
	public boolean isComplete() {
		return token.isComplete();
	}
	
}
