package cn.drarito.framework.vedio.api.v3.request.epg;

import cd.l0_2;

import ua.b0_2;

import wd.f_2;
import wd.y_2;

public interface ThirdRequestApi {

    @f_2
    b0_2<l0_2> getGetData(@y_2 String path);

    /**
     * Unlike getGetData, the response type here is left raw and unparameterized.
     */
    @f_2
    b0_2 requestThirdUrl(@y_2 String path);
}
