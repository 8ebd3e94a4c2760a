package adverts;

import java.util.List;

public interface AdLoadListener {
    /**
     * 获取广告数据集合时的回调。
     *
     * @param adverts 广告列表
     */
    void onAdvertsLoad(List<AdInfo> adverts);
}
