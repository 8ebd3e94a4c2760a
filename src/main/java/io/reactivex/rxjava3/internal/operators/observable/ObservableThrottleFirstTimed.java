/*
 * Passes an item downstream, then drops every later item until a timer of timeout in unit reopens
 * a gate. The timer is scheduled on a worker taken from the scheduler for each subscriber. Each
 * subscriber's a_2 instance holds the gate, the pending timer's handle and the worker. dispose()
 * stops both upstream and worker, and each terminal event also disposes the worker.
 */
package io.reactivex.rxjava3.internal.operators.observable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import bc.c_2;
import qc.m_2;
import wb.n0_2;
import wb.p0;
import wb.q0_2;
import xb.e_2;

public final class ObservableThrottleFirstTimed<T> extends io.reactivex.rxjava3.internal.operators.observable.a_2<T, T> {
    public final long timeout;
    public final TimeUnit unit;
    public final q0_2 scheduler;

    public ObservableThrottleFirstTimed(n0_2<T> observableSource, long timeout, TimeUnit timeUnit, q0_2 scheduler) {
        super(observableSource);
        this.timeout = timeout;
        this.unit = timeUnit;
        this.scheduler = scheduler;
    }

    @Override
    public void o6(p0<? super T> observer) {
        this.a.a(new a_2<>(new m_2<>(observer), this.timeout, this.unit, this.scheduler.e()));
    }

    /**
     * Serves as the observer, as the downstream's disposable and as the Runnable the worker runs.
     * The gate is volatile because run, called through the worker, clears it, while onNext reads
     * it.
     */
    public static final class a_2<T> extends AtomicReference<e_2> implements p0<T>, e_2, Runnable {
        private static final long serialVersionUID = 786994795061867455L;
        public e_2 upstream;
        public volatile boolean gate;
        public final p0<? super T> downstream;
        public final long timeout;
        public final TimeUnit unit;
        public final q0_2.c_2 worker;

        public a_2(p0<? super T> downstream, long timeout, TimeUnit timeUnit, q0_2.c_2 worker) {
            this.downstream = downstream;
            this.timeout = timeout;
            this.unit = timeUnit;
            this.worker = worker;
        }

        @Override
        public void dispose() {
            this.upstream.dispose();
            this.worker.dispose();
        }

        @Override
        public void f(e_2 disposable) {
            // The upstream is stored and this object passed downstream only when c_2.i accepts the
            // new handle.
            if (c_2.i(this.upstream, disposable)) {
                this.upstream = disposable;
                this.downstream.f(this);
            }
        }

        @Override
        public void onComplete() {
            this.downstream.onComplete();
            this.worker.dispose();
        }

        @Override
        public void onError(Throwable e) {
            this.downstream.onError(e);
            this.worker.dispose();
        }

        @Override
        public void onNext(T t) {
            // Example with a 1 s timeout: items at 0 s, 0.4 s and 1.2 s. The first passes and
            // closes the gate, 0.4 s is dropped, run reopens the gate at about 1 s, and 1.2 s
            // passes and starts a new window.
            if (!this.gate) {
                this.gate = true;
                this.downstream.onNext(t);
                // Any handle already held is disposed before the new timer's handle is stored, so
                // each window has its own timer.
                e_2 disposable = get();
                if (disposable != null) {
                    disposable.dispose();
                }
                c_2.d(this, this.worker.d(this, this.timeout, this.unit));
            }
        }

        @Override
        public boolean c() {
            // The disposed state comes from the worker alone, which dispose, onComplete and
            // onError all dispose.
            return this.worker.c();
        }

        @Override
        public void run() {
            this.gate = false;
        }
    }
}
