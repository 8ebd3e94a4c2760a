/*
 * Downloads an advert's image into the app cache directory once, decodes it onto the AdInfo and
 * reports back to the listener. run does the work through cacheImage and then sends an empty
 * message. handleMessage then gives the listener a list holding the advert, or an empty list when
 * loading threw. recycleImages frees the bitmap and drops the advert and context, after which a
 * run would deliver an empty list.
 */
package adverts;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import hashing.CodeHasher;

public class AdvertImageLoader extends AdLoadTask {
	public AdInfo advert;
	public Context context;
	
	public AdvertImageLoader(Context context,AdInfo advert, AdLoadListener listener){
		super(context,advert, listener);
		this.advert = advert;
		this.context = context;
	}
	
	@Override
	public void recycleImages(){
		if (advert != null){
			if (advert.getImage() != null){
				advert.getImage().recycle();
			}
			advert = null;
			context = null;
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (listener != null){
			ArrayList<AdInfo> adverts = new ArrayList<AdInfo>();
			if (advert != null){
				adverts.add(advert);
			}
			listener.onAdvertsLoad(adverts);
		}
	}
	
	public void cacheImage(AdInfo advert) throws IOException{
		String url = advert.getMaterialPath();
		// The file name is the hash of the material path plus ".tmp", so a repeat request for the
		// same URL decodes the cached file and makes no network call.
		File cache = new File(context.getCacheDir(),
				CodeHasher.hash(url)+ ".tmp");
		if (cache.exists()){
			advert.setImage(BitmapFactory.decodeFile(cache.getPath()));
		}else{
			HttpClient httpClient = new DefaultHttpClient();
			// Only the socket read timeout is set, at 5 seconds.
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5 * 1000);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = null;
			InputStream in = null;
			FileOutputStream out = null;
			try{
				response = httpClient.execute(httpGet);
				// Any other status leaves the image unset without throwing, so the advert is still
				// delivered, just with no bitmap.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					if (entity == null){
						return;
					}
					in = entity.getContent();
					// 将Bitmap存储
					out = new FileOutputStream(cache);
					byte[] buf = new byte[1024];
					int count = -1;
					while ((count = in.read(buf)) != -1) { // 循环将输入流读入到缓冲区当中
						out.write(buf, 0, count); // 将缓冲区中的数据输出到outputStream当中
					}
					out.flush(); // 清理缓冲区当中的数据
					
					advert.setImage(BitmapFactory.decodeFile(cache.getAbsolutePath()));
				}
			}catch(Exception e){
				// Removes a partly written file so a later call does not decode a truncated image
				// from the cache, then passes the error on to run.
				cache.delete();
				throw e;
			}finally{
				if (in != null){
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (out != null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Runs whether the copy succeeded or threw, releasing the client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	@Override
	public void run() {
		try{
			cacheImage(advert);
		}catch(Exception e){
			advert = null;
		}
		sendEmptyMessage(0);
	}
}
