/*
 * Contract for one HTTP API call and its result callbacks. An implementation supplies the client,
 * domain, path and parameters; request starts the call with a RequestCallback, and replies and
 * errors come back through onSuccess and onFailure.
 */
package cn.drarito.framework.vedio.api.v3.request;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import java.util.Map;

public interface IRequest {

    OkHttpClient http();

    void request(RequestCallback callback);

    void onSuccess(ResponseBody body);

    void onFailure(Throwable error);

    /**
     * get protocol,ip,port
     *
     * @return domain
     */
    String setDomain();

    Map<String, String> setParm();

    /**
     * get api interface
     *
     * @return interface
     */
    String setPath();

    /**
     * No-op base, so callers override only the outcome they need.
     */
    abstract class AbsCallback implements RequestCallback {

        @Override
        public void success(IRequest request) {

        }

        @Override
        public void failure(IRequest request, Throwable error) {

        }

        public int getErrorHeader() {
            return 2;
        }
    }

    interface RequestCallback {

        void success(IRequest request);

        void failure(IRequest request, Throwable error);

        /**
         * Adds a value fixed at construction that the callback can read when the result arrives.
         */
        abstract class AbsParmCallback<E> extends AbsCallback {
            private E parm;

            public AbsParmCallback(E value) {
                parm = value;
            }

            public E getParm() {
                return parm;
            }
        }

        AbsCallback EMPTY = new AbsCallback() {
        };
    }
}
