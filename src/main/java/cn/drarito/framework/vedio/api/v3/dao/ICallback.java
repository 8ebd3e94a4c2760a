/*
 * Lifecycle callback used by the DAOs: start, optionally loading, then success or failure, then
 * end. AbsCallback and NextPlaybackCallBack give empty defaults, so a user overrides only the
 * steps it needs. AbsParmCallback carries one extra value for the handler, and EMPTY ignores every
 * step for background refreshes no caller waits on.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;

public interface ICallback {

    public abstract class AbsCallback implements ICallback {

        @Override
        public void end() {
        }

        @Override
        public void failure(Throwable e) {
        }

        public int getErrorHeader() {
            return 2;
        }

        @Override
        public void loading() {
        }

        @Override
        public void start() {
        }

        @Override
        public void success(Object relust) {

        }
    }

    public void start();

    public void loading();

    public void success(Object relust);

    public void failure(Throwable e);

    public void end();

    public abstract class NextPlaybackCallBack implements ICallback {
        /**
         * A schedule-typed overload; success(Object) here does not forward to it, so whoever holds
         * a schedule must call it directly.
         */
        public void success(VideoScheduleInfo schedule) {

        }

        @Override
        public void success(Object relust) {

        }

        @Override
        public void end() {

        }

        @Override
        public void failure(Throwable e) {

        }

        @Override
        public void loading() {

        }

        @Override
        public void start() {
        }
    }

    /**
     * Lets a handler read back a value supplied when it was created.
     */
    abstract class AbsParmCallback<E> extends AbsCallback{
        private E parm;

        public AbsParmCallback(E params) {
            super();
            this.parm = params;
        }

        public E getParm() {
            return parm;
        }
    }

    /**
     * Shared no-op instance: DAOs put it in place of a null callback and use it for background
     * refreshes.
     */
    public static final ICallback EMPTY = new AbsCallback(){};
}
