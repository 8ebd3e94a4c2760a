/*
 * Exposes the AdvertLoader singleton's current advert as LiveData, created and filled once on the
 * first getAdverts call.
 */
package cn.drarito.mobile.tv.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import adverts.AdInfo;
import cn.drarito.mobile.tv.utils.AdvertLoader;

public class AdvertsViewModel extends ViewModel {
    public MutableLiveData<AdInfo> adverts;

    public LiveData<AdInfo> getAdverts() {
        if (adverts == null) {
            adverts = new MutableLiveData<>();
            loadAdverts();
        }
        return adverts;
    }

    /**
     * Needs the holder that getAdverts creates, and setValue must run on the main thread.
     */
    public void loadAdverts() {
        AdInfo advert = AdvertLoader.getInstance().advert;
        adverts.setValue(advert);
    }
}
