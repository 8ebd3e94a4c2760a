package cn.drarito.mobile.tv.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import lib.media.ad.api.bean.AdvertInfo;
import lib.media.client.app.util.AdvertManager;

public class AdvertsViewModel extends ViewModel {
    public MutableLiveData<AdvertInfo> adverts;

    /**
     * The LiveData is created and loaded only on the first call. Later calls return the same
     * holder without reloading.
     */
    public LiveData<AdvertInfo> getAdverts() {
        if (adverts == null) {
            adverts = new MutableLiveData<>();
            loadAdverts();
        }
        return adverts;
    }

    public void loadAdverts() {
        AdvertInfo advert = AdvertManager.getInstance().getAdvert();
        adverts.setValue(advert);
    }
}
