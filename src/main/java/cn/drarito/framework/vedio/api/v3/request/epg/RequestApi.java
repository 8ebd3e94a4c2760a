package cn.drarito.framework.vedio.api.v3.request.epg;

import cd.j0_2;
import cd.l0_2;

import java.util.Map;

import ua.b0_2;

import wd.a_2;
import wd.d;
import wd.f_2;
import wd.j_2;
import wd.o_2;
import wd.y_2;

/**
 * Every method takes the endpoint as its path argument, so one interface serves all endpoint
 * paths.
 */
public interface RequestApi {

    @f_2
    b0_2<l0_2> getGetData(@y_2 String path);

    @o_2
    b0_2<l0_2> getPostData(@y_2 String path, @a_2 j0_2 JsonObject);

    @o_2
    b0_2<l0_2> getPostData(@j_2 Map headers, @y_2 String path, @a_2 j0_2 JsonObject);

    @o_2
    b0_2<l0_2> getPostData(@y_2 String path, @d Map params);

    @o_2
    b0_2<l0_2> getPostData(@j_2 Map headers, @y_2 String path, @d Map params);
}
