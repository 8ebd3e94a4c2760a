/*
 * Merges requests that share a key, so one network request serves every caller that asks for the
 * same data. The first marge call for a key returns a MargeCallback to hand to the real request;
 * later calls return null and are only fed. The MargeCallback records each lifecycle step, with
 * its result or error, in the shared MCallback. It then passes the step to every registered
 * callback. A callback that joins mid-flight is replayed the steps recorded so far, and end
 * removes the key so the next marge starts a new request.
 */
package cn.drarito.framework.vedio.api.v3.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.StringUtils;

public class CallbackMarge {

    private static final int STEPS_START = 0;
    private static final int STEPS_LOADING = 1;
    private static final int STEPS_SUCCESS = 2;
    private static final int STEPS_FAILURE = 3;
    private static final int STEPS_END = 4;

    /**
     * Per-key state: the steps delivered so far in order, the registered callbacks, and the last
     * success value or error kept for replay.
     */
    public static class MCallback {
        List<Integer> steps = new ArrayList<Integer>();
        Set<ICallback> set = Collections.newSetFromMap(new ConcurrentHashMap<ICallback, Boolean>());
        Object relust = null;
        Throwable exception = null;

        private MCallback() {
        }
    }

    /**
     * An inner class, so it reaches the enclosing requests map and locks the outer instance, the
     * same monitor marge holds.
     */
    public class MargeCallback implements ICallback {

        private String key;

        private MargeCallback(String key) {
            this.key = key;
        }

        @Override
        public void end() {
            // The key is looked up on every step, so a step that arrives after end has removed the
            // entry is dropped.
            MCallback cb = requests.get(key);
            if (cb != null) {
                Set<ICallback> set;
                // Recording the step and copying the set under the same lock as marge means a
                // callback joining concurrently gets this step exactly once, either by replay or
                // by this fan-out. The callbacks themselves run outside the lock.
                synchronized (CallbackMarge.this) {
                    cb.steps.add(STEPS_END);
                    set = new HashSet<ICallback>(cb.set);
                }
                for (ICallback callback : set) {
                    try {
                        // Each listener's exception is printed and swallowed so the remaining
                        // listeners are still called.
                        callback.end();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Removed only after the fan-out, so a caller joining before this point is
                // replayed the whole sequence including end.
                requests.remove(key);
            }
        }

        @Override
        public void failure(Throwable e) {
            MCallback cb = requests.get(key);
            if (cb != null) {
                Set<ICallback> set;
                synchronized (CallbackMarge.this) {
                    cb.steps.add(STEPS_FAILURE);
                    // The error is kept so callbacks that join after the failure are replayed it.
                    // Failure leaves the key registered; only end removes it.
                    cb.exception = e;
                    set = new HashSet<ICallback>(cb.set);
                }
                for (ICallback callback : set) {
                    try {
                        callback.failure(cb.exception);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void loading() {
            MCallback cb = requests.get(key);
            if (cb != null) {
                Set<ICallback> set;
                synchronized (CallbackMarge.this) {
                    cb.steps.add(STEPS_LOADING);
                    set = new HashSet<ICallback>(cb.set);
                }
                for (ICallback callback : set) {
                    try {
                        callback.loading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void start() {
            MCallback cb = requests.get(key);
            if (cb != null) {
                Set<ICallback> set;
                synchronized (CallbackMarge.this) {
                    cb.steps.add(STEPS_START);
                    set = new HashSet<ICallback>(cb.set);
                }
                for (ICallback callback : set) {
                    try {
                        callback.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void success(Object relust) {
            MCallback cb = requests.get(key);
            if (cb != null) {
                Set<ICallback> set;
                synchronized (CallbackMarge.this) {
                    cb.steps.add(STEPS_SUCCESS);
                    // The value is kept for replay to late joiners.
                    cb.relust = relust;
                    set = new HashSet<ICallback>(cb.set);
                }
                for (ICallback callback : set) {
                    try {
                        callback.success(cb.relust);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Keyed by request key; an entry lives from the first marge for that key until its end step.
     */
    private Map<String, MCallback> requests = new ConcurrentHashMap<String, MCallback>();

    /**
     * Returns null when a request with the same key is already running;
     * the given callback is then fed by that request.
     */
    public synchronized ICallback marge(String key, ICallback callback) {
        // An empty key or a null callback skips merging, and the caller's own callback is returned
        // to be used directly.
        ICallback ret = callback;
        if (!StringUtils.isEmpty(key) && callback != null) {
            MCallback mcb = requests.get(key);
            // Null tells the caller not to send a request, because one is already running for this
            // key.
            ret = null;
            if (mcb == null) {
                mcb = new MCallback();
                ret = new MargeCallback(key);
                requests.put(key, mcb);
            }
            mcb.set.add(callback);
            // Replays a copy of the recorded steps in order. For example, after start and loading,
            // a late caller gets start and then loading at once, and later steps arrive through
            // the fan-out.
            for (Integer status : new ArrayList<Integer>(mcb.steps)) {
                switch (status) {
                case STEPS_START:
                    callback.start();
                    break;
                case STEPS_LOADING:
                    callback.loading();
                    break;
                case STEPS_SUCCESS:
                    callback.success(mcb.relust);
                    break;
                case STEPS_FAILURE:
                    callback.failure(mcb.exception);
                    break;
                case STEPS_END:
                    callback.end();
                default:
                    break;
                }
            }
        }
        return ret;
    }
}
